/*
 * Pushes locally stored changes to the server: uploads offline observations and untagged
 * observations with their pictures, uploads pending pictures, and sends deletions, updating the
 * local database after each success. A singleton counts requests still in flight; syncObservations
 * raises the count once per queued item and every callback or read-failure path lowers it once. A
 * new sync starts only when the count is back to zero, and syncObservations returns before any
 * request finishes.
 */
package com.obnefen.naturbasen.network;

import android.content.Context;
import android.util.Log;

import com.obnefen.naturbasen.base.NaturApplication;
import com.obnefen.naturbasen.helper.DatabaseHelper;
import com.obnefen.naturbasen.model.Observation;
import com.obnefen.naturbasen.model.UntaggedObservation;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class ObservationSyncer {

    public static final String TAG = ObservationSyncer.class.getName();
    /**
     * Created lazily; getInstance is synchronized so concurrent first calls still create only one
     * instance.
     */
    private static ObservationSyncer instance;
    /**
     * Number of queued items whose outcome has not yet been handled; zero means no sync is
     * running.
     */
    private int syncingObservations = 0;

    private ObservationSyncer() { }

    public static synchronized ObservationSyncer getInstance() {
        if (instance == null) {
            instance = new ObservationSyncer();
        }
        return instance;
    }

    /**
     * Synchronized so increments from the syncing thread and decrements from callbacks are not
     * lost.
     */
    private synchronized void incrementObservationCounter() {
        syncingObservations ++;
    }

    private synchronized void decrementObservationCounter() {
        syncingObservations --;
    }


    /**
     * Queues five batches in order: offline observations, deleted observations, deleted untagged
     * observations, offline untagged observations, then untagged observations whose picture is
     * still offline. With 2 uploads and 1 deletion the count reaches 3, and further calls are
     * ignored until all three outcomes have lowered it to 0.
     */
    public void syncObservations(Context context) {
        // Returns without reading the database while any earlier item is still pending.
        if (syncingObservations != 0) return;   // synchronization still running..
        DatabaseHelper dbHelper = NaturApplication.getInstance().getDbHelper();

        for (Observation observation : dbHelper.getOfflineObservations()) {
            uploadObservation(observation, context);
            incrementObservationCounter();
        }

        for (Observation observation : dbHelper.getAllDeletedObservations()) {
            deleteObservation(observation);
            incrementObservationCounter();
        }

        for (UntaggedObservation observation : dbHelper.getAllDeletedUntaggedObservations()) {
            deleteObservation(observation);
            incrementObservationCounter();
        }

        for (UntaggedObservation untaggedObservation : dbHelper.getAllOfflineUntaggedObservations()) {
            uploadUntaggedObservation(untaggedObservation, context);
            incrementObservationCounter();
        }

        for (UntaggedObservation untaggedObservation : dbHelper.getAllUntaggedObservationsWithOfflinePicture()) {
            uploadUntaggedObservationPicture(untaggedObservation, context);
            // The increment follows the call, so a picture that cannot be read first drops the
            // count by one and this step restores it.
            incrementObservationCounter();
        }
    }


    /**
     * Uploads one offline observation and receives the server's copy. With no image URL the local
     * record is updated at once; otherwise the local file named by the returned image URL is
     * uploaded under the returned id, and the record is updated only after that upload succeeds.
     */
    public void uploadObservation(final Observation offlineObservation, final Context context) {
        NaturApplication.getInstance().getNatureService().uploadObservation(offlineObservation, new NatureCallback<Observation>() {
            @Override
            public void success(final Observation onlineObservation, Response response) {
                // A null body ends this item and leaves the local record unchanged.
                if (onlineObservation == null) {
                    Log.e(TAG, "Server return null!");
                    decrementObservationCounter();
                    return;
                }
                // Null and empty image URLs both mean there is no picture to send.
                if (onlineObservation.getImageUrl() == null || "".equals(onlineObservation.getImageUrl())) {
                    decrementObservationCounter();
                    NaturApplication.getInstance().getDbHelper().updateOfflineObservation(offlineObservation, onlineObservation);
                } else {
                    try {
                        // The image URL is used as a file name in the app's private storage,
                        // opened with openFileInput.
                        byte[] byteImage = getByteArrayFromPath(onlineObservation.getImageUrl(), context);
                        TypedByteArray imageFile = new TypedByteArray("image/jpeg", byteImage);
                        NaturApplication.getInstance().getNatureService().uploadObservationImage(imageFile, onlineObservation.getId(), new NatureCallback<Void>() {
                            @Override
                            public void success(Void v, Response response) {
                                // The local picture is removed only after the server has accepted
                                // it.
                                context.deleteFile(onlineObservation.getImageUrl());
                                NaturApplication.getInstance().getDbHelper().updateOfflineObservation(offlineObservation, onlineObservation);
                                decrementObservationCounter();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.d(TAG, "Failed to upload image");
                                // A failed picture upload keeps the file and leaves the local
                                // record not updated.
                                decrementObservationCounter();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unreadable picture ends this item without the upload, and the local
                        // record is not updated.
                        decrementObservationCounter();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                decrementObservationCounter();
                Log.d(TAG, "failure: " + error.toString());
            }
        });
    }


    /**
     * Reads the whole private file into memory in 10,240-byte chunks; a missing file makes
     * openFileInput throw FileNotFoundException, which is an IOException.
     */
    private byte[] getByteArrayFromPath(String path, Context context) throws IOException {
        FileInputStream fis = context.openFileInput(path);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024*10];
        try {
            for (int numRead = 0; (numRead = fis.read(buf, 0, buf.length)) != -1;) {
                bos.write(buf, 0, numRead);
            }
        } finally {
            // Closed even when a read fails; the byte output stream needs no closing.
            fis.close();
        }
        bos.flush();

        return bos.toByteArray();
    }


    /**
     * Deletes the observation on the server by id and removes the local record only on success; on
     * failure the record is kept locally.
     */
    public void deleteObservation(final Observation deletedObservation) {
        NaturApplication.getInstance().getNatureService().deleteObservation(deletedObservation.getId(), new NatureCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                decrementObservationCounter();
                NaturApplication.getInstance().getDbHelper().removeObservation(deletedObservation);
            }

            @Override
            public void failure(RetrofitError error) {
                decrementObservationCounter();
                Log.d(TAG, "Failed to delete observation");
            }
        });
    }


    /**
     * Overload picked by argument type for untagged observations; it uses the untagged endpoint
     * with the String id.
     */
    private void deleteObservation(final UntaggedObservation deletedUntaggedObservation) {
        NaturApplication.getInstance().getNatureService().deleteUntaggedObservation(deletedUntaggedObservation.getId(), new NatureCallback<Void>() {
            @Override
            public void success(Void aVoid, Response response) {
                decrementObservationCounter();
                // An IllegalStateException from the local removal is caught so it does not leave
                // the callback; the count has already been lowered.
                try {
                    NaturApplication.getInstance().getDbHelper().removeUntaggedObservation(deletedUntaggedObservation);
                } catch (IllegalStateException e) {
                }
            }

            @Override
            public void failure(RetrofitError error) {
                decrementObservationCounter();
                Log.d(TAG, "Failed to delete observation");
            }
        });
    }


    /**
     * Uploads an untagged observation's data, then its local picture under the id the server
     * returned. The local record takes the server data before the picture upload and is marked
     * picture-uploaded only once that upload succeeds, so a failed picture upload still leaves the
     * server data saved locally.
     */
    private void uploadUntaggedObservation(final UntaggedObservation offlineUntaggedObservation, final Context context) {
        NaturApplication.getInstance().getNatureService().uploadUntaggedObservation(offlineUntaggedObservation, new NatureCallback<UntaggedObservation>() {
            @Override
            public void success(final UntaggedObservation onlineUntaggedObservation, Response response) {
                if (onlineUntaggedObservation == null) {
                    Log.e(TAG, "Server return null!");
                    decrementObservationCounter();
                    return;
                }

                try {
                    // The file is read before the local update, so an unreadable file skips both
                    // the update and the picture upload.
                    byte[] byteImage = getByteArrayFromPath(offlineUntaggedObservation.getImageURL(), context);
                    TypedByteArray imageFile = new TypedByteArray("image/jpeg", byteImage);
                    NaturApplication.getInstance().getDbHelper().updateOfflineUntaggedObservationWithoutPicturePath(offlineUntaggedObservation, onlineUntaggedObservation);
                    // The server id is a String, parsed to the Integer the image endpoint needs;
                    // "42" becomes 42.
                    NaturApplication.getInstance().getNatureService().uploadUntaggedObservationImage(imageFile, Integer.valueOf(onlineUntaggedObservation.getId()), new NatureCallback<Void>() {
                        @Override
                        public void success(Void v, Response response) {
                            decrementObservationCounter();
                            context.deleteFile(offlineUntaggedObservation.getImageURL());
                            NaturApplication.getInstance().getDbHelper().updateUntaggedObservationPictureUploaded(onlineUntaggedObservation);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            decrementObservationCounter();
                            Log.d(TAG, "Error uploading picture for: " + onlineUntaggedObservation.getId() + " - " + onlineUntaggedObservation.getComment());
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    decrementObservationCounter();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed data upload sends no picture and leaves the local record unchanged.
                decrementObservationCounter();
            }
        });
    }


    /**
     * Sends the stored picture of an untagged observation under its current id, then deletes the
     * file and marks the picture as uploaded.
     */
    private void uploadUntaggedObservationPicture(final UntaggedObservation untaggedObservation, final Context context) {
        try {
            byte[] byteImage = getByteArrayFromPath(untaggedObservation.getImageURL(), context);
            TypedByteArray imageFile = new TypedByteArray("image/jpeg", byteImage);
            NaturApplication.getInstance().getNatureService().uploadUntaggedObservationImage(imageFile, Integer.valueOf(untaggedObservation.getId()), new NatureCallback<Void>() {
                @Override
                public void success(Void v, Response response) {
                    decrementObservationCounter();
                    context.deleteFile(untaggedObservation.getImageURL());
                    NaturApplication.getInstance().getDbHelper().updateUntaggedObservationPictureUploaded(untaggedObservation);
                }

                @Override
                public void failure(RetrofitError error) {
                    decrementObservationCounter();
                    Log.d(TAG, "Error uploading picture for: " + untaggedObservation.getId() + " - " + untaggedObservation.getComment());
                }
            });
        } catch (IOException e) {
            // This runs before syncObservations increments for this item, so the count briefly
            // drops by one and the following increment restores it.
            decrementObservationCounter();
            e.printStackTrace();
        }
    }
}
