/*
 * Lists the audio files kept in a SharedAudio folder under the app's external Music directory and
 * lets the user delete them. onCreate binds a FileAdapter over the audioFiles list to the
 * RecyclerView and then checks storage permission; files load only once permission is already held
 * or is granted through onRequestPermissionsResult. loadAudioFiles rebuilds the list from the
 * folder and toggles the empty-state layout, while onFileDeleteClicked, the ProfileSelectListener
 * callback, removes a file from disk and then from the list after the user confirms. Each change
 * to the list is followed by notifyDataSetChanged on the adapter.
 */
package ixveria.com.br.meupoema.activities

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ixveria.com.br.meupoema.R
import ixveria.com.br.meupoema.ViewIds
import ixveria.com.br.meupoema.adapters.FileAdapter
import ixveria.com.br.meupoema.dialog.MessageDialog
import ixveria.com.br.meupoema.listeners.ProfileSelectListener
import ixveria.com.br.meupoema.models.MediaFile
import ixveria.com.br.meupoema.util.AppUtils
import ixveria.com.br.meupoema.util.showShortToast
import java.io.File

class SavedAudioFilesActivity : AppCompatActivity(), ProfileSelectListener {

    /**
     * Handed to FileAdapter in onCreate and afterwards only changed in place through clear, add
     * and remove, each followed by notifyDataSetChanged.
     */
    private val audioFiles = mutableListOf<Any?>()
    private var adapter : FileAdapter ?= null

    companion object{
        /**
         * Matched in onRequestPermissionsResult to recognise the storage request made by
         * checkStoragePermission.
         */
        private const val READ_WRITE_FILES_REQUEST_CODE = 1235
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_audio_files)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = layoutManager
        adapter = FileAdapter(this, audioFiles, this)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        // Loading waits on this check, so the list stays empty until storage access is confirmed.
        checkStoragePermission()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            READ_WRITE_FILES_REQUEST_CODE -> {
                // Read and write must both be granted. An empty result, as when the request is
                // interrupted, or a denial of either permission shows a long toast and closes the
                // screen.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(
                        this,
                        getString(R.string.read_and_write_permission_denied_message),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                } else {
                    loadSharedAudio()
                }
            }
        }
    }

    override fun onFileDeleteClicked(file: MediaFile) {
        // filePath is set for every MediaFile that loadAudioFiles builds. If the file is already
        // gone from disk, the method returns without showing a dialog.
        val audioFile = File(file.filePath!!)
        if (!audioFile.exists()){
            return
        }
        val dialog = MessageDialog.create(this)
        dialog.setShowCancelButton(true)
        dialog.setCancelable(true)
        dialog.setTitle(getString(R.string.delete_file_alert_title))
        val delAlertMsg = getString(R.string.delete_file_alert_message)
        dialog.setMessage(delAlertMsg)
        dialog.setOkListener(object: MessageDialog.OkListener{
            override fun onOk() {
                // The disk delete comes first, and the row is removed only if it succeeds, so a
                // failed delete keeps the row and shows the error toast. Removing the last row
                // reveals the empty-state layout.
                if(audioFile.delete()){
                    audioFiles.remove(file)
                    adapter?.notifyDataSetChanged()
                    if (audioFiles.size <= 0) {
                        findViewById<LinearLayout>(ViewIds.empty_list_content).visibility = View.VISIBLE
                    }
                    showShortToast(this@SavedAudioFilesActivity, getString(R.string.file_removed_message))
                } else{
                    showShortToast(this@SavedAudioFilesActivity, getString(R.string.file_remove_error_message))
                }
            }
        })
        dialog.show()
    }

    private fun checkStoragePermission() {
        // Only read access is checked here, yet both read and write are requested, and
        // onRequestPermissionsResult needs both granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                val dialog = MessageDialog.create(this)
                dialog.setShowCancelButton(true)
                dialog.setTitle(getString(R.string.needed_permission_alert_title))
                val alertMessageText = getString(R.string.read_and_write_files_permission_alert_message)
                dialog.setMessage(alertMessageText)
                dialog.setCancelable(true)

                dialog.setOkListener(object: MessageDialog.OkListener{
                    override fun onOk() {
                        ActivityCompat.requestPermissions(
                            this@SavedAudioFilesActivity,
                            arrayOf(
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ),
                            READ_WRITE_FILES_REQUEST_CODE
                        )
                    }

                })
                // Cancelling the explanation closes the screen, because the list cannot load
                // without the permission.
                dialog.setCancelListener(object: MessageDialog.CancelListener{
                    override fun onCancel() {
                        finish()
                    }

                })
                dialog.show()

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    arrayOf(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    READ_WRITE_FILES_REQUEST_CODE
                )
            }
        }else{
            loadSharedAudio()
        }
    }

    private fun loadSharedAudio(){
        // File(parent, child) places this under the parent directory, giving the SharedAudio
        // subfolder of the app-specific external Music directory. If the folder does not exist,
        // nothing is loaded and the list stays as it is.
        val folderPath = "/SharedAudio"
        val sharedAudioDir = File(this@SavedAudioFilesActivity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), folderPath)
        if (!sharedAudioDir.exists()){
           return
        }
        loadAudioFiles(sharedAudioDir)
    }

    private fun loadAudioFiles(sharedAudioDir: File) {

        val audioDirLists = sharedAudioDir.listFiles()
        // Cleared before refilling so that a repeated load, such as a second permission result,
        // does not duplicate entries.
        audioFiles.clear()
        for(fileObj in audioDirLists){

            // File names are expected as "<part0>_<part1>_<author>"
            val splitMeta = fileObj.nameWithoutExtension.split("_")
            var tmpName = fileObj.nameWithoutExtension
            var authorName = ""
            // Example: "poem_12_author.mp3" splits into [poem, 12, author], giving name "poem_12"
            // and author "Por: @author". With fewer than three parts the full name is kept and the
            // author stays empty; parts after the third are dropped, so "a_b_c_d" shows "a_b" by
            // "@c".
            if (splitMeta.size >= 3){
                authorName = "Por: @${splitMeta[2]}"
                tmpName =  "${splitMeta[0]}_${splitMeta[1]}"
            }
            val file = MediaFile()
            file.filePath = fileObj.absolutePath
            file.name = tmpName
            file.authorName = authorName
            // The byte length from File.length() is formatted by AppUtils.formatFileSize.
            file.fileInfo = "Espaço usado: ${AppUtils.formatFileSize(fileObj.length())}"
            audioFiles.add(file)
        }

        // Empty-state visibility follows the folder contents; INVISIBLE hides the layout but keeps
        // its space.
        if (audioDirLists.isNotEmpty()){
            findViewById<LinearLayout>(ViewIds.empty_list_content).visibility = View.INVISIBLE
        } else {
            findViewById<LinearLayout>(ViewIds.empty_list_content).visibility = View.VISIBLE
        }

        adapter?.notifyDataSetChanged()

    }

}
