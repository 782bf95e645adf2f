package com.amazon.accessorynotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * AccessoryNotifier is the activity that displays around a
 * notification displayed when a USB accessory is inserted into
 * the device.  It performs two primary tasks:
 * 1) Displays notification to the user
 * 2) Upon user input, takes the user to the Apps(music or photos) the user specifies.
 */

public class AccessoryNotifier extends Activity {

    private static final String TAG = LogUtils.getTag(AccessoryNotifier.class);

    private static final String KEY_PHOTOS_INTENT = "com.amazon.photos.LAUNCH_PHOTOS";
    private static final String KEY_MUSIC_INTENT_ACTION = "com.amazon.mp3.otter.action.SHOW_LIBRARY";

    /**
     * These must match the order of R.array.standardized_labels; a tap on index 0 or any other row
     * only closes the activity.
     */
    private final int KEY_PHOTOS_INDEX = 1;
    private final int KEY_AUDIO_INDEX = 2;

    private MetricsManager mMetricsManagerInstance;

    private ImageAdapter mAdapter;

    private AlertDialog mDialog;

   /* This functionality is overrridden from Activity class: FUNCTIONALITY - This method builds a AlertDialog.
    * Notification UI is displayed by the AlertDialog, which is built and shown here.
    *         */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogUtils.logd(TAG, " Inside onCreate");

        mMetricsManagerInstance = new MetricsManager(getApplicationContext());

        Intent intent = getIntent();
        String dialogMsg = intent.getStringExtra(NotificationDelivery.KEY_DIALOG_MESSAGE);
        LogUtils.logd(TAG, "Dialog Title " + dialogMsg);

        // it builds an Alert dialog which hold different action items
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.AlertDialogCustom));
        LogUtils.logd(TAG, "Created  builderSingle:- ");

        String [] labels = getResources().getStringArray(R.array.standardized_labels);
        // getView indexes this with the same positions as labels, so image_presence needs at least
        // as many entries as standardized_labels.
        int [] arrowsPresent = getResources().getIntArray(R.array.image_presence);

        mAdapter = new ImageAdapter(this,R.layout.dialog_view,R.id.listcontent
                ,R.id.rightcaret, labels,arrowsPresent);

        builderSingle.setTitle(dialogMsg).setAdapter(mAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.logd(TAG, "Inside onClick " + which);
                PackageManager packageManager = getPackageManager();

                if (which == KEY_PHOTOS_INDEX) {
                    // launch photos app
                    Intent photosIntent = new Intent(KEY_PHOTOS_INTENT);
                    photosIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The launch is skipped when no activity handles the action, but the counter
                    // below still runs, so it counts taps, not launches.
                    if (AccessoryNotifierHelper.isActivityAvailable(photosIntent, packageManager)) {
                        startActivity(photosIntent);
                    }
                    mMetricsManagerInstance.recordCounterMetric("AccessoryNotifierActivity",
                            "PhotosAppCount");
                } else if (which == KEY_AUDIO_INDEX) {

                    Intent musicIntent = new Intent(KEY_MUSIC_INTENT_ACTION);
                    musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (AccessoryNotifierHelper.isActivityAvailable(musicIntent, packageManager)) {
                        startActivity(musicIntent);
                    }
                    mMetricsManagerInstance.recordCounterMetric("AccessoryNotifierActivity",
                            "MusicAppCount");
                }
                // Every list tap closes the activity, including taps on rows with no action.
                finish();
            }
        });

        // Adding Ok
        builderSingle.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.logd(TAG, "Inside  OK :- onClick");
                dialog.dismiss();
                finish();
            }
        });

        // Adding Eject USB
        builderSingle.setPositiveButton(getString(R.string.eject_usb), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.logd(TAG, "Inside  Unmount :- onClick");

                // Calling intent service to make unmount call to framework
                Intent notificationServiceIntent = new Intent(AccessoryNotifier.this,
                        AccessoryIntentService.class);
                // The service handles this action by calling
                // NotificationMountManager.doUnmountUsingAlertDialog.
                notificationServiceIntent.putExtra(AccessoryIntentService.KEY_INTENT_ACTION,
                        "com.amazon.intent.action.MEDIA_UNMOUNT_STARTED");
                notificationServiceIntent.putExtra(AccessoryIntentService.KEY_INTENT_START_TIME,
                        System.nanoTime());
                try {
                    startService(notificationServiceIntent);
                    LogUtils.logd(TAG, "Service Started");
                } catch (SecurityException e) {
                    LogUtils.loge(TAG, "Security Exception: ", e);
                    mMetricsManagerInstance.recordCounterMetric("AccessoryNotifierActivity",
                            "SecurityExceptionCount");
                }
                // This is counted even when the service start above was refused.
                mMetricsManagerInstance.recordCounterMetric("AccessoryNotifierActivity",
                        "SafeEjectSelectedCount");
                // Dismissing also fires the OnDismissListener below, which calls finish as well.
                dialog.dismiss();
                finish();
            }
        });

        // Set an OnCancelListener
        builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtils.logd(TAG, "Inside  onCancel");
                // A back press or an outside tap cancels the dialog; the activity only hosts it,
                // so it closes too.
                finish();
            }
        });

        // Set an OnDismissListener
        builderSingle.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                LogUtils.logd(TAG, "Inside  onDismiss");
                // Every way the dialog closes reaches here, so the activity never stays open
                // without its dialog.
                finish();
            }
        });

        // finally show dialog.
        mDialog = builderSingle.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        LogUtils.logd(TAG, " Inside onStart");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AccessoryIntentService.KEY_INTENT_FINISH_ACTIVITY);
        // This is paired with unregisterReceiver in onStop; while started, any
        // KEY_INTENT_FINISH_ACTIVITY broadcast closes this activity.
        registerReceiver(receiveLocalBroadcast, intentFilter);
    }

    // This inner class is used to display contents in a dialog.
    // This inner class inherits ArrayAdapter to create new list adapter.
    // It overrides getView method to insert content into alert dialog
    // view.

    private class ImageAdapter extends ArrayAdapter {

        Activity mContext;
        int       mLayoutId;
        int       mTextId;
        int       mImageId;
        String []   mItems;
        int []      mArrowsPresent;
        /*
         *
         * context    Activity component which contains alert dialog view.
         * layoutId   id of root component.
         * textId     id of TextView element
         * imageId    id of image element
         * items      This contains a list of labels to display in dialog view example: (photos,music)
         *
         */
        ImageAdapter (Activity context, int layoutId, int textId, int imageId, String  []items, int []arrowsPresent) {
            // Passing items to super gives one row per label, so pos always stays below
            // mItems.length.
            super(context,layoutId,items);
            LogUtils.logd(TAG, "Inside ImageAdapter Contructor ");
            mContext = context;
            mLayoutId = layoutId;
            mTextId   = textId;
            mImageId  = imageId;
            mItems    = items;
            mArrowsPresent = arrowsPresent;

        }

        /**
         * A new row is inflated for every position; inView is not reused.
         */
        public View getView(int pos, View inView, ViewGroup parent) {
            LogUtils.logd(TAG, "Inside ImageAdapter getView ");

            LayoutInflater inflator = mContext.getLayoutInflater();

            View vView = inflator.inflate(mLayoutId,null);
            TextView tView = vView.findViewById(mTextId);
            // The label at pos is the same index the dialog later passes as which to the click
            // listener.
            if (tView != null) tView.setText(mItems[pos]);

            // Show the right caret icon for items marked as having one.
            if (mArrowsPresent[pos] != 0 ) {
                ImageView iView = vView.findViewById(mImageId);
                if(iView != null)
                    iView.setImageResource(R.drawable.ic_arrow_list_disabled_amazon);
            }

            return vView;
        }

    }


    @Override
    public void onStop() {
        super.onStop();

        LogUtils.logd(TAG, " Inside onStop");
        // This must mirror the registration in onStart; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiveLocalBroadcast);
    }
    /**
     * Receiver implementation for dismissing this activity when
     * there is a KEY_INTENT_FINISH_ACTIVITY as the intent action
     *
     */

    BroadcastReceiver receiveLocalBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logd(TAG, "Inside receiveLocalBroadcast ");
            // Any broadcast matching the filter closes the dialog and finishes the activity; its
            // extras are not checked.
            mDialog.dismiss();
            finish();
        }
    };
}
