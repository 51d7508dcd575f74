/*
 * Static helpers used across the app: runtime storage permission checks that may prompt the user,
 * small formatters for durations, digits and file sizes, notification preference flags kept in the
 * private APP_SHARED_PREFERENCES file, and launchers for sharing text, opening URLs and showing a
 * poem's share sheet. The preference helpers share two static fields that every call reassigns to
 * the SharedPreferences and editor it uses. Methods that show dialogs need a live Activity.
 */
package ixveria.com.br.meupoema.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.fragment.app.FragmentManager;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ixveria.com.br.meupoema.R;
import ixveria.com.br.meupoema.bottomsheet.ShareOptionsSheet;
import ixveria.com.br.meupoema.dialog.MessageDialog;
import ixveria.com.br.meupoema.models.Poem;

public class AppUtils
{
    /**
     * Overwritten by each preference helper before use, so no value carries meaning from one call
     * to the next.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    @TargetApi ( Build.VERSION_CODES.JELLY_BEAN )
    public static boolean checkReadStoragePermission(Activity activity)
    {
        // Below Android 6.0 (API 23) permissions are granted at install time, so the method
        // returns true without asking.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
            {

                // When the system reports that a rationale should be shown, an explanation dialog
                // appears first, and the system request is made only if the user taps OK.
                if ( ActivityCompat.shouldShowRequestPermissionRationale( activity, android.Manifest.permission.READ_EXTERNAL_STORAGE ) )
                {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
                    alertBuilder.setCancelable( true );
                    alertBuilder.setTitle( activity.getString( R.string.needed_permission_alert_title ) );
                    alertBuilder.setMessage( activity.getString( R.string.camera_and_gallery_permission_alert_title ) );
                    // 123 is the request code the activity receives back in
                    // onRequestPermissionsResult.
                    alertBuilder.setPositiveButton( R.string.ok, ( dialog, which ) -> ActivityCompat.requestPermissions( activity, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 123 ) );

                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                }
                else if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
                {

                    MessageDialog messageDialog = MessageDialog.create( activity );
                    messageDialog.setTitle( activity.getString( R.string.missing_permissions_title ) );
                    messageDialog.setMessage( activity.getString( R.string.missing_permissions_write_message ) );
                    messageDialog.show();
                }
                else
                {
                    ActivityCompat.requestPermissions( activity, new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE }, 123 );
                }

                // false tells the caller not to proceed yet; the outcome of any prompt arrives
                // later through the activity's permission callback.
                return false;
            }
        }

        return true;
    }
    public static boolean checkWriteStoragePermission(Activity activity)
    {
        // Same flow as checkReadStoragePermission, but for WRITE_EXTERNAL_STORAGE, with a
        // share-photo explanation and a positive button labelled with R.string.sim.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
            {

                if ( ActivityCompat.shouldShowRequestPermissionRationale( activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
                {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder( activity );
                    alertBuilder.setCancelable( true );
                    alertBuilder.setTitle( activity.getString( R.string.needed_permission_alert_title ) );
                    alertBuilder.setMessage( activity.getString( R.string.share_photo_permission_alert_message ) );
                    alertBuilder.setPositiveButton( R.string.sim, ( dialog, which ) -> ActivityCompat.requestPermissions( activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 123 ) );

                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                }
                else if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED )
                {

                    MessageDialog messageDialog = MessageDialog.create( activity );
                    messageDialog.setTitle( activity.getString( R.string.missing_permissions_title ) );
                    messageDialog.setMessage( activity.getString( R.string.missing_permissions_write_message ) );
                    messageDialog.show();
                }
                else
                {
                    ActivityCompat.requestPermissions( activity, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 123 );
                }

                return false;
            }
        }

        return true;
    }

    @SuppressLint ( "DefaultLocale" )
    public static String formatDuration(long duration)
    {
        // duration is in milliseconds; 125000 gives 125 s, then 2 minutes and 5 seconds, formatted
        // as 02:05.
        long seconds = duration / 1000;
        // Minutes are not folded into hours, so one hour (3600000 ms) prints as 60:00.
        long minutes = seconds / 60;
        seconds = seconds % 60;

        return String.format( "%02d:%02d", minutes, seconds );
    }
    public static String padTwoDigits(Integer number)
    {
        // Prefixes a zero only for 0 through 9, so 7 becomes 07 while 12 and -3 are returned as
        // they are.
        return number >= 0 && number <= 9 ? String.format( "0%s", number ) : number.toString();
    }
    public static long getVersionCode(Context context)
    {
        try
        {
            android.content.pm.PackageInfo pInfo = context.getPackageManager()
                                                          .getPackageInfo( context.getPackageName(), 0 );
            // PackageInfoCompat returns the long version code on newer APIs and the int
            // versionCode on older ones.
            return PackageInfoCompat.getLongVersionCode( pInfo );
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }

        // -1 is returned only when the package manager cannot find this app's own package.
        return -1;
    }
    public static String formatFileSize(long size)
    {
        // Zero and negative sizes return just 0 with no unit, which also keeps log10 away from
        // non-positive input.
        if ( size <= 0 )
        {
            return "0";
        }

        final String[] units = new String[]{ "B", "KB", "MB", "GB", "TB" };
        // Picks the unit by powers of 1024: for 1536 bytes, log10(1536)/log10(1024) is about 1.06,
        // truncated to 1, which selects KB.
        int digitGroups = ( int ) ( Math.log10( size ) / Math.log10( 1024 ) );

        // 1536 / 1024^1 = 1.5, formatted as 1.5 KB; the pattern keeps at most one decimal and uses
        // the default locale's separators.
        return new DecimalFormat( "#,##0.#" ).format( size / Math.pow( 1024, digitGroups ) ) + " " + units[ digitGroups ];
    }
    public static boolean isNotificationEnabled(Activity activity)
    {
        // Reads the same private preferences file the setters write to; an unset key defaults to
        // enabled.
        preferences = activity.getSharedPreferences( "APP_SHARED_PREFERENCES", Context.MODE_PRIVATE );

        if ( preferences != null )
        {
            return preferences.getBoolean( "receiveNotificationStatus", true );
        }

        return false;
    }
    // True when the given yyyy-MM-dd birth date lies more than 13 years in the past.
    @SuppressLint ( "SimpleDateFormat" )
    public static boolean isAdult(String birthday)
    {
        // Moving the current date back 13 years gives the cutoff that the parsed birth date is
        // compared against.
        Calendar cal = GregorianCalendar.getInstance();
        cal.set( Calendar.YEAR, cal.get( Calendar.YEAR ) - 13 );

        Date user_birthdate;

        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
            user_birthdate = sdf.parse( birthday );

            return cal.getTime()
                      .after( user_birthdate );

        }
        catch ( ParseException e )
        {
            e.printStackTrace();
        }

        // An unparseable birthday reports false rather than throwing.
        return false;
    }
    public static boolean isKeyboardVisible(View rootView)
    {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame( r );
        DisplayMetrics dm = rootView.getResources()
                                    .getDisplayMetrics();
        // The gap between the view's bottom and the visible frame's bottom is the height covered
        // by the soft keyboard or other window decor.
        int heightDiff = rootView.getBottom() - r.bottom;

        // The threshold is 100 dp converted to pixels; at density 2.0 a gap over 200 px counts as
        // the keyboard being shown.
        return heightDiff > ( 100 * dm.density );
    }
    public static void openUrl(String url, Context mContext)
    {
        Uri uriUrl = Uri.parse( url );
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setData( uriUrl );
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        mContext.startActivity( intent );
    }
    public static void showShareOptions(Activity activity, FragmentManager fragmentManager, Poem poem, int position, View view)
    {
        // Poems with a non-empty audioUrl get an explanatory dialog and no share sheet.
        if ( poem.audioUrl != null && !poem.audioUrl.isEmpty() )
        {
            MessageDialog dialog = MessageDialog.create( activity );
            dialog.setShowCancelButton( true );
            dialog.setTitle( activity.getString( R.string.download_audio_poem_discontinued_title ) );
            dialog.setMessage( activity.getString( R.string.download_audio_poem_discontinued_message ) );
            dialog.setCancelable( true );
            dialog.show();

            return;
        }

        ShareOptionsSheet bottomSheet = new ShareOptionsSheet( view );
        Bundle args = new Bundle();
        // The poem reaches the sheet through its arguments Bundle under the key poem, so Poem must
        // be Parcelable.
        args.putParcelable( "poem", poem );
        bottomSheet.setArguments( args );
        bottomSheet.show( fragmentManager, "ShareOptionsBottomSheet" );
    }
    public static void setFollowersNotificationEnabled(boolean enabled, Activity activity)
    {
        preferences = activity.getSharedPreferences( "APP_SHARED_PREFERENCES", Context.MODE_PRIVATE );
        editor = preferences.edit();
        // Follower notifications use their own key, separate from the receiveNotificationStatus
        // key that isNotificationEnabled reads.
        editor.putBoolean( "receiveFollowersNotificationStatus", enabled );
        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        editor.apply();
    }
    public static void setNotificationEnabled(boolean enabled, Activity activity)
    {
        preferences = activity.getSharedPreferences( "APP_SHARED_PREFERENCES", Context.MODE_PRIVATE );
        editor = preferences.edit();
        editor.putBoolean( "receiveNotificationStatus", enabled );
        editor.apply();
    }
    public static void shareApp(Context context)
    {
        String headerText = context.getString( R.string.share_app_message );
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_SEND );
        intent.putExtra( Intent.EXTRA_TEXT, headerText );
        intent.setType( "text/plain" );

        Intent chooserIntent = Intent.createChooser( intent, context.getString( R.string.share_chooser_title ) );
        // The chooser is started with NEW_TASK so a plain Context, not only an Activity, can
        // launch it.
        chooserIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity( chooserIntent );
    }
    public static void sharePoem(Context context, Poem poem)
    {
        // Without owner data the author line cannot be built, so a short toast is shown and
        // nothing is shared.
        if ( poem.ownerData == null )
        {
            Toast toast = Toast.makeText( context, R.string.error_when_share_poem_text_msg, Toast.LENGTH_SHORT );
            toast.show();

            return;
        }

        String extraMsg = context.getString( R.string.shared_using_meu_poema_app_msg );
        // The shared text is the title, the poem body, an author line with the name and the
        // nickname in parentheses, then the app's footer, separated by blank lines.
        String msg = String.format( "%s\n\n%s\n\nEscrito por: %s (%s)\n\n%s", poem.title, poem.text,
                                    poem.ownerData.getName(), poem.ownerData.getNickname(), extraMsg );
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_SEND );
        intent.putExtra( Intent.EXTRA_TEXT, msg );
        intent.setType( "text/plain" );

        Intent chooserIntent = Intent.createChooser( intent, context.getString( R.string.share_chooser_title ) );
        chooserIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity( chooserIntent );
    }
}
