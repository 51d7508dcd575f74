/*
 * Sets up a CropImageView for either a square avatar crop or a wider 5:3 crop, and hands the
 * cropped bitmap to the AvatarView when a save finishes. setup must run first, since
 * saveCroppedImage and destroy do nothing while no crop view is stored. destroy removes the
 * completion listener and drops the view, so a late result reaches nothing.
 */
package ixveria.com.br.meupoema.feed

import android.graphics.Rect
import android.net.Uri
import com.theartofdev.edmodo.cropper.CropImageView
import ixveria.com.br.meupoema.callbacks.AvatarView

class CropImagePresenter(private var view: AvatarView?) {

    private var cropImageView: CropImageView? = null

    fun saveCroppedImage(tempSaveUri: Uri){
        cropImageView?.saveCroppedImageAsync(tempSaveUri)
        // The view is disabled once the save starts, so the crop area stays as it is.
        cropImageView?.isEnabled = false
    }

    fun destroy(){
        cropImageView?.setOnCropImageCompleteListener(null)
        view = null
    }

    fun setup(cropImageView: CropImageView, imageUri: Uri, square: Boolean){

        this.cropImageView = cropImageView

        cropImageView.setImageUriAsync(imageUri)

        if (square) {
            cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE)
            cropImageView.setAspectRatio(5, 5)
        } else {
            cropImageView.setAspectRatio(5, 3)
            cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE)
        }

        cropImageView.setFixedAspectRatio(true)
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER)
        cropImageView.setAutoZoomEnabled(true)
        cropImageView.setShowProgressBar(true)
        cropImageView.setCropRect(Rect(0, 0, 0, 0))

        // The callback ignores the passed result and asks the crop view for a bitmap at a fixed
        // size, 320x320 when square and 640x360 otherwise, and sends either one through
        // showAvatar.
        cropImageView.setOnCropImageCompleteListener(object: CropImageView.OnCropImageCompleteListener {
            override fun onCropImageComplete(cropImage: CropImageView, result: CropImageView.CropResult) {
                if(square) {
                    val croppedAvatarBitmap = cropImage.getCroppedImage(320, 320)
                    view?.showAvatar(croppedAvatarBitmap)
                } else {
                    val croppedWallpaperBitmap = cropImage.getCroppedImage(640, 360)
                    view?.showAvatar(croppedWallpaperBitmap)
                }
            }
        })
    }
}
