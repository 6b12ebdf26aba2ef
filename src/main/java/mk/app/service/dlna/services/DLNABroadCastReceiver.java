/*
 * Handles the broadcast intents that control a DLNA sharing service. On boot or on a share toggle
 * it starts or stops DLNAService, and it stores video, image, audio and device-name settings
 * through PrefConf. It also answers query actions. Each settings request is saved first, then
 * forwarded as a JAR_CHANGE_ broadcast only while the global sharing preference is on, then
 * answered with the matching NOTIFY_ broadcast carrying the resulting value. Folder-share and
 * item-URL requests go through a DLNAResourceManage built per request, and GET_URL also reads the
 * device UUID from the running DLNAService.
 */
package mk.app.service.dlna.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import mk.app.service.dlna.util.PrefConf;

/**
 * The action strings below form the protocol handled in onReceive: SET_ and GET_ actions are
 * requests, JAR_CHANGE_ actions are forwarded to the running service, NOTIFY_ actions are replies,
 * and VALUE_ strings are the extra keys they share.
 */
public class DLNABroadCastReceiver extends BroadcastReceiver {

    /**
     * Turns global sharing on or off; unlike the SET_ actions it persists the flag and starts or
     * stops DLNAService but sends no NOTIFY_ reply.
     */
    public final static String ACTION_SHARE_CONTENTS = "mk.app.service.DLNAInterface.SET_SHARE_CONTENTS";


    /**
     * Broadcast from onReceive only while the sharing preference is on, carrying the new value
     * under the matching VALUE_ key.
     */
    public final static String JAR_CHANGE_DEVICE_NAME = "mk.app.service.DLNAInterface.change_device_name";
    public final static String JAR_CHANGE_FOLDER_SHARE = "mk.app.service.DLNAInterface.change_folder_share";

    public final static String JAR_CHANGE_VIDEO_CONTENTS = "mk.app.service.DLNAInterface.change_video_contents";
    public final static String JAR_CHANGE_IMAGE_CONTENTS = "mk.app.service.DLNAInterface.change_image_contents";
    public final static String JAR_CHANGE_AUDIO_CONTENTS = "mk.app.service.DLNAInterface.change_audio_contents";

    /**
     * Reply actions, sent by every SET_ and GET_ branch, including when a folder request fails
     * validation, so a requester always receives an answer.
     */
    public final static String NOTIFY_DEVICE_NAME = "mk.app.service.DLNAInterface.NOTIFY_DEVICE_NAME";
    public final static String NOTIFY_SHARE_CONTENTS = "mk.app.service.DLNAInterface.NOTIFY_SHARE_CONTENTS";
    public final static String NOTIFY_FOLDER_SHARE = "mk.app.service.DLNAInterface.NOTIFY_FOLDER_SHARE";

    public final static String NOTIFY_VIDEO_CONTENTS = "mk.app.service.DLNAInterface.NOTIFY_VIDEO_CONTENTS";
    public final static String NOTIFY_IMAGE_CONTENTS = "mk.app.service.DLNAInterface.NOTIFY_IMAGE_CONTENTS";
    public final static String NOTIFY_AUDIO_CONTENTS = "mk.app.service.DLNAInterface.NOTIFY_AUDIO_CONTENTS";
    public final static String NOTIFY_GET_URL = "mk.app.service.DLNAInterface.NOTIFY_GET_URL";

    public final static String SET_FOLDER_SHARE = "mk.app.service.DLNAInterface.SET_FOLDER_SHARE";

    public final static String SET_VIDEO_CONTENTS = "mk.app.service.DLNAInterface.SET_VIDEO_CONTENTS";
    public final static String SET_IMAGE_CONTENTS = "mk.app.service.DLNAInterface.SET_IMAGE_CONTENTS";
    public final static String SET_AUDIO_CONTENTS = "mk.app.service.DLNAInterface.SET_AUDIO_CONTENTS";

    public final static String SET_DEVICE_NAME = "mk.app.service.DLNAInterface.SET_DEVICE_NAME";


    public final static String GET_SHARE_CONTENTS = "mk.app.service.DLNAInterface.GET_SHARE_CONTENTS";
    public final static String GET_FOLDER_SHARE = "mk.app.service.DLNAInterface.GET_FOLDER_SHARE";

    public final static String GET_VIDEO_CONTENTS = "mk.app.service.DLNAInterface.GET_VIDEO_CONTENTS";
    public final static String GET_IMAGE_CONTENTS = "mk.app.service.DLNAInterface.GET_IMAGE_CONTENTS";
    public final static String GET_AUDIO_CONTENTS = "mk.app.service.DLNAInterface.GET_AUDIO_CONTENTS";


    public final static String GET_DEVICE_NAME = "mk.app.service.DLNAInterface.GET_DEVICE_NAME";
    public final static String GET_URL = "mk.app.service.DLNAInterface.GET_URL";

    /**
     * Extra keys. VALUE_MEDIA_TYPE carries an int between 1 and 3 in folder requests, but GET_URL
     * reads it as a MIME type string.
     */
    public final static String VALUE_SHARE_CONTENTS = "mk.app.service.DLNAInterface.VALUE_SHARE_CONTENTS";
    public final static String VALUE_VIDEO_CONTENTS = "mk.app.service.DLNAInterface.VALUE_VIDEO_CONTENTS";
    public final static String VALUE_IMAGE_CONTENTS = "mk.app.service.DLNAInterface.VALUE_IMAGE_CONTENTS";
    public final static String VALUE_AUDIO_CONTENTS = "mk.app.service.DLNAInterface.VALUE_AUDIO_CONTENTS";
    public final static String VALUE_DEVICE_NAME = "mk.app.service.DLNAInterface.VALUE_DEVICE_NAME";

    public final static String VALUE_MEDIA_TYPE = "mk.app.service.DLNAInterface.VALUE_MEDIA_TYPE";
    public final static String VALUE_FOLDER_ID = "mk.app.service.DLNAInterface.VALUE_FOLDER_ID";
    public final static String VALUE_FOLDER_SHARE = "mk.app.service.DLNAInterface.VALUE_FOLDER_SHARE";

    public final static String VALUE_CONTENTS_URI =  "mk.app.service.DLNAInterface.VALUE_CONTENTS_URI";
    public final static String VALUE_RESULT_URL =  "mk.app.service.DLNAInterface.VALUE_RESULT_URL";
    public final static String VALUE_THUMBNAIL_URL =  "mk.app.service.DLNAInterface.VALUE_THUMBNAIL_URL";
    public final static String VALUE_DEVICE_UUID =  "mk.app.service.DLNAInterface.VALUE_DEVICE_UUID";

    /**
     * Gates only the Log.e traces inside the request branches; the entry log and the GET_URL logs
     * are written regardless.
     */
    private static boolean DBG = false;
    private static String TAG = "DLNABroadCastReceiver";
    private DLNAResource mResource = null;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run before any PrefConf getter or setter, since every branch below reads or writes
        // preferences.
        PrefConf.initPreferences(context);

        String action = intent.getAction();
        // Read once before dispatch. In the ACTION_SHARE_CONTENTS branch it holds the value from
        // before this update.
        boolean dlnaSharing = PrefConf.getDlnaShare();
        Log.d(TAG,"onReceive()  Action:"+action +" ,DLNA is set sharing:"+dlnaSharing);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

            // On boot the service is started only when sharing is enabled. Otherwise
            // System.exit(0) ends the whole app process right here.
            if(dlnaSharing){
            Intent mIntent = new Intent(context,DLNAService.class);
            context.startService(mIntent);
            }
            else{
                System.exit(0);
                }

        }
        else if (action.equals(Intent.ACTION_PACKAGE_ADDED)
              || action.equals(Intent.ACTION_PACKAGE_CHANGED)){

            // Package add and change events are only logged; no state changes.
            String data = intent.getDataString();
            Log.d(TAG,"Package changed, data:"+data);

          }

        else if(action.equals(ACTION_SHARE_CONTENTS)) {
            // A missing extra counts as false, which stops the service.
            boolean bValueEnable = intent.getBooleanExtra(VALUE_SHARE_CONTENTS, false);
            // Persisted before start or stop, so every later receipt reads the new flag as
            // dlnaSharing.
            PrefConf.setDlnaShare(bValueEnable);

            if(bValueEnable){
                Intent mIntent = new Intent(context,DLNAService.class);
                context.startService(mIntent);
                }
            else{

                Intent mIntent = new Intent(context,DLNAService.class);
                context.stopService(mIntent);
                }

        }
        else if(action.equals(SET_VIDEO_CONTENTS)) {
            // The default is the stored value, so a request without the extra keeps the setting.
            // For example, stored true and no extra leaves it true, and NOTIFY_VIDEO_CONTENTS
            // replies true.
            boolean bValueEnable = intent.getBooleanExtra(VALUE_VIDEO_CONTENTS, PrefConf.getVideoShare());

            if (DBG) {
                Log.e(TAG, action + " Value: " + bValueEnable);
            }

            PrefConf.setVideoShare (bValueEnable);

            // The preference is saved either way; only the running service's notice depends on
            // sharing being on.
            if(dlnaSharing){
                Intent servicIntent = new Intent(JAR_CHANGE_VIDEO_CONTENTS);
                servicIntent.putExtra(VALUE_VIDEO_CONTENTS, bValueEnable);
                context.sendBroadcast(servicIntent);
                }


            // Sent even when sharing is off, so the requester learns the stored value.
            Intent i = new Intent(NOTIFY_VIDEO_CONTENTS);
            i.putExtra(VALUE_VIDEO_CONTENTS, bValueEnable);
            context.sendBroadcast(i);
        }
        else if(action.equals(SET_IMAGE_CONTENTS)) {
            // Same flow as SET_VIDEO_CONTENTS: the stored value is the default, it is saved,
            // forwarded only while sharing, and always echoed.
            boolean bValueEnable = intent.getBooleanExtra(VALUE_IMAGE_CONTENTS, PrefConf.getImageShare());

            if (DBG) {
                Log.e(TAG, action + " Value: " + bValueEnable);
            }

            PrefConf.setImageShare (bValueEnable);

            if(dlnaSharing){
                Intent servicIntent = new Intent(JAR_CHANGE_IMAGE_CONTENTS);
                servicIntent.putExtra(VALUE_IMAGE_CONTENTS, bValueEnable);
                context.sendBroadcast(servicIntent);
                }
            Intent i = new Intent(NOTIFY_IMAGE_CONTENTS);
            i.putExtra(VALUE_IMAGE_CONTENTS, bValueEnable);
            context.sendBroadcast(i);
        }
        else if(action.equals(SET_AUDIO_CONTENTS)) {
            // Same flow as SET_VIDEO_CONTENTS, applied to the audio preference and actions.
            boolean bValueEnable = intent.getBooleanExtra(VALUE_AUDIO_CONTENTS, PrefConf.getAudioShare());

            if (DBG) {
                Log.e(TAG, action + " Value: " + bValueEnable);
            }

            PrefConf.setAudioShare (bValueEnable);

            if(dlnaSharing){
                Intent servicIntent = new Intent(JAR_CHANGE_AUDIO_CONTENTS);
                servicIntent.putExtra(VALUE_AUDIO_CONTENTS, bValueEnable);
                context.sendBroadcast(servicIntent);
                }

            Intent i = new Intent(NOTIFY_AUDIO_CONTENTS);
            i.putExtra(VALUE_AUDIO_CONTENTS, bValueEnable);
            context.sendBroadcast(i);
        }
        else if(action.equals(SET_FOLDER_SHARE)) {

            if (DBG) {
                Log.e(TAG, action + " Value: " + SET_FOLDER_SHARE);
                }

            // Every result starts at -1, so a rejected request or one made while sharing is off is
            // answered with share -1.
            int mediatype = -1;
            int folderid = -1;
            int ishare = -1;
            int setshare = -1;
            mediatype = intent.getIntExtra(VALUE_MEDIA_TYPE, -1);
            folderid = intent.getIntExtra(VALUE_FOLDER_ID, -1);
            // Passed to setFolderShare unchecked; it is -1 when the extra is missing.
            ishare = intent.getIntExtra(VALUE_FOLDER_SHARE, -1);

            // Only media types 1 to 3 and positive folder ids are processed. For example,
            // mediatype 4 or folderid 0 skips the work and the reply carries share -1.
            if(mediatype <= 0 || mediatype > 3 ||
               folderid <= 0){
                //Not a valid media type or object ID
               }else{
                   if(dlnaSharing){
                        DLNAResourceManage dlnaRM = new DLNAResourceManage(context);
                        // The reply carries setFolderShare's return value rather than the
                        // requested ishare.
                        setshare = dlnaRM.setFolderShare(mediatype,folderid,ishare);

                        // The service is told only which media type changed; the folder id is not
                        // included.
                        Intent servicIntent = new Intent(JAR_CHANGE_FOLDER_SHARE);
                        servicIntent.putExtra(VALUE_MEDIA_TYPE, mediatype);
                        context.sendBroadcast(servicIntent);
                   }

               }

            // The reply echoes the requested media type and folder id, or -1 where an extra was
            // absent.
            Intent i = new Intent(NOTIFY_FOLDER_SHARE);
            i.putExtra(VALUE_MEDIA_TYPE, mediatype);
            i.putExtra(VALUE_FOLDER_ID, folderid);
            i.putExtra(VALUE_FOLDER_SHARE,setshare);
            context.sendBroadcast(i);
        }
        else if(action.equals(SET_DEVICE_NAME)) {
            // Null when the extra is missing; it is stored, forwarded and echoed as is.
            String sDeviceName = intent.getStringExtra(VALUE_DEVICE_NAME);
            PrefConf.setDeviceName(sDeviceName);
            
            if(dlnaSharing){
                Intent servicIntent = new Intent(JAR_CHANGE_DEVICE_NAME);
                servicIntent.putExtra(VALUE_DEVICE_NAME, sDeviceName);
                context.sendBroadcast(servicIntent);
             }

            if (DBG) {
                Log.e(TAG, action + " Value: " + sDeviceName);
            }

            Intent i = new Intent(NOTIFY_DEVICE_NAME);
            i.putExtra(VALUE_DEVICE_NAME, sDeviceName);
            context.sendBroadcast(i);
        }
        else if(action.equals(GET_SHARE_CONTENTS)) {
            // Reports the flag read at the start of onReceive; PrefConf is not read again.
            boolean bValueEnable = dlnaSharing;

            if (DBG) {
                Log.e(TAG, action + " Value: " + bValueEnable);
            }

            Intent i = new Intent(NOTIFY_SHARE_CONTENTS);
            i.putExtra(VALUE_SHARE_CONTENTS, bValueEnable);
            context.sendBroadcast(i);
        }
        else if(action.equals(GET_VIDEO_CONTENTS)) {
            boolean bValueEnable = PrefConf.getVideoShare();

            if (DBG) {
                Log.e(TAG, action + " Value: " + bValueEnable);
            }

            Intent i = new Intent(NOTIFY_VIDEO_CONTENTS);
            i.putExtra(VALUE_VIDEO_CONTENTS, bValueEnable);
            context.sendBroadcast(i);
        }
        else if(action.equals(GET_IMAGE_CONTENTS)) {
            boolean bValueEnable = PrefConf.getImageShare();

            if (DBG) {
                Log.e(TAG, action + " Value: " + bValueEnable);
            }

            Intent i = new Intent(NOTIFY_IMAGE_CONTENTS);
            i.putExtra(VALUE_IMAGE_CONTENTS, bValueEnable);
            context.sendBroadcast(i);
        }
        else if(action.equals(GET_AUDIO_CONTENTS)) {
            boolean bValueEnable = PrefConf.getAudioShare();

            if (DBG) {
                Log.e(TAG, action + " Value: " + bValueEnable);
            }

            Intent i = new Intent(NOTIFY_AUDIO_CONTENTS);
            i.putExtra(VALUE_AUDIO_CONTENTS, bValueEnable);
            context.sendBroadcast(i);
        }
        else if(action.equals(GET_FOLDER_SHARE)) {


            if (DBG) {
                Log.e(TAG, action + " Value: " + GET_FOLDER_SHARE);
                }

            // Validation matches SET_FOLDER_SHARE; share stays -1 when the request is rejected or
            // sharing is off.
            int mediatype = -1;
            int folderid = -1;
            int share = -1;
            mediatype = intent.getIntExtra(VALUE_MEDIA_TYPE, -1);
            folderid = intent.getIntExtra(VALUE_FOLDER_ID, -1);

            if(mediatype <= 0 || mediatype > 3 ||
               folderid <= 0){
                //Not a valid media type or object ID
               }else{
                   if(dlnaSharing){
                        DLNAResourceManage dlnaRM = new DLNAResourceManage(context);
                        share = dlnaRM.getFolderShare(mediatype,folderid);

                        // A successful lookup also sends JAR_CHANGE_FOLDER_SHARE to the service,
                        // just as a change does.
                        Intent servicIntent = new Intent(JAR_CHANGE_FOLDER_SHARE);
                        servicIntent.putExtra(VALUE_MEDIA_TYPE, mediatype);
                        context.sendBroadcast(servicIntent);
                      }
               }

            Intent i = new Intent(NOTIFY_FOLDER_SHARE);
            i.putExtra(VALUE_MEDIA_TYPE, mediatype);
            i.putExtra(VALUE_FOLDER_ID, folderid);
            i.putExtra(VALUE_FOLDER_SHARE,share);
            context.sendBroadcast(i);
        }
        else if(action.equals(GET_DEVICE_NAME)) {
            String sValueEnable = PrefConf.getDeviceName();

            if (DBG) {
                Log.e(TAG, action + " Value: " + sValueEnable);
            }

            Intent i = new Intent(NOTIFY_DEVICE_NAME);
            i.putExtra(VALUE_DEVICE_NAME, sValueEnable);
            context.sendBroadcast(i);
        }
        else if(action.equals(GET_URL)) {

            String srcUri = intent.getStringExtra(VALUE_CONTENTS_URI);
            // In this action VALUE_MEDIA_TYPE holds a string, passed on to getItemXMLFromLocal as
            // the MIME type.
            String mimeType = intent.getStringExtra(VALUE_MEDIA_TYPE);
            Log.i(TAG, action + " Value: " + srcUri+", mimeType:"+mimeType);

            //get app name
            boolean serviceRunning = false;
            String warnMsg = "";
            // A stopped service only triggers a toast; the lookup below still runs.
            serviceRunning = DLNAService.isServiceHasStart();
            // Prefixes every toast and the final log line with the app name.
            String appName = context.getResources().getString(R.string.app_name)+":";
            if(serviceRunning == false){
                warnMsg = context.getResources().getString(R.string.warning_service_isnt_running);
                Toast.makeText(context, appName+warnMsg, Toast.LENGTH_SHORT).show();
            }

            // "none" remains the result when sharing is on but no item XML is found; it becomes
            // "service is disabled" when sharing is off.
            String rstURL = "none";
            String thumbnailURL = "none";
            String deviceUUID = null;

            //check sharing
            if(dlnaSharing){
                DLNAResourceManage dlnaRM = new DLNAResourceManage(context);

                String itemXML;
                // The item XML string itself is returned under VALUE_RESULT_URL.
                itemXML = dlnaRM.getItemXMLFromLocal(srcUri, mimeType);
                if(itemXML!=null){
                    rstURL = itemXML;
                    }else{
                        warnMsg = context.getResources().getString(R.string.message_request_item_not_availabe);
                        Toast.makeText(context, appName+warnMsg, Toast.LENGTH_SHORT).show();
                        Log.w(TAG,"Can not get Item XML");
                        }
                }else{
                    warnMsg = context.getResources().getString(R.string.message_sharing_setting_is_off);
                    Toast.makeText(context, appName+warnMsg, Toast.LENGTH_SHORT).show();
                    rstURL = "service is disabled";
                    thumbnailURL = "service is disabled";
                    }

            //get device UUID
            if(DLNAService.get().getDevice()!=null){
                deviceUUID = DLNAService.get().getDevice().getUniqueDeviceName();
                }
            // Logs the last warning shown, or just the app name when no warning was set.
            Log.d(TAG,appName+warnMsg);

            //feedback message
            Intent i = new Intent(NOTIFY_GET_URL);
            // The source URI is echoed so a requester can match the reply to its request;
            // thumbnailURL is only logged.
            i.putExtra(VALUE_CONTENTS_URI, srcUri);
            i.putExtra(VALUE_RESULT_URL, rstURL);
            i.putExtra(VALUE_DEVICE_UUID,deviceUUID);
            Log.d(TAG, "get item sharing URL"+rstURL+", thumbnail:"+thumbnailURL);
            context.sendBroadcast(i);
        }
    }
}
