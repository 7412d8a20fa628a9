/*
 * Drives one image upload through its lifecycle: reading and downsizing the picture, registering
 * it with the web service, putting the bytes to S3 with temporary session credentials, reporting
 * the put, and finishing once the service reports processing done. upload() starts the chain.
 * ReadTask and UploadTask do the slow work off the main thread and hand back to registerUpload,
 * uploadSuccess or uploadFailed, while WebService callbacks carry the later steps. Each change of
 * state is followed by updateListeners, which also keeps the current user's temporary avatar or
 * background in AppSettings in step with the outcome. The current user's pending-upload list gains
 * this object after a successful registration and loses it on completion, cancellation, a failed
 * put or refresh, or certain completion errors.
 */
package com.pellevik.android.webservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.FileUtils;
import com.pellevik.android.common.ImageUtil;
import com.pellevik.android.webservice.core.CoreObject;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class Upload extends CoreObject
{
	/**
	 * Callbacks receive the upload itself, so one listener can follow several uploads; progress is
	 * a fraction from 0 to 1.
	 */
	public static interface UploadListener
	{
		public void onUploadProgress(Upload upload, float progress);
		public void onUploadStateUpdated(Upload upload);
	}

	/**
	 * Normal order is READING, REGISTERING, UPLOADING, PROCESSING, COMPLETED. FAILED can follow
	 * registration, the put, the put report, the completion call or a refresh. RETRYING is set by refreshUpload
	 * and is not announced to listeners before UPLOADING.
	 */
	public enum State
	{
		READING,
		REGISTERING,
		UPLOADING,
		PROCESSING,
		COMPLETED,
		FAILED,
		RETRYING
	}
	
	/**
	 * The id string is what registerUpload and toJSON send as "type". The constant also picks the
	 * target size in getProcessedImageSize, the completion call in markAsComplete and which
	 * temporary image AppSettings holds.
	 */
	public enum Type
	{
		POST("POST"),
		PROFILE("PROFILE"),
		BACKGROUND("BACKGROUND");
		
		public String id;
		
		private Type(String id)
		{
			this.id = id;
		}
	}

	/**
	 * Read by listeners in onUploadStateUpdated; every assignment except the one to RETRYING is
	 * followed by updateListeners.
	 */
	public State state = State.READING;

	public String uploadId;
	public String postId;
	public Type type;
	/**
	 * Decoded, orientation-corrected and downsized by ReadTask unless set beforehand, then
	 * compressed to JPEG by UploadTask. GIFs don't use it; their file is sent as is.
	 */
	public Bitmap imageBitmap;
	/**
	 * Source image, read by ReadTask and by the GIF paths in upload and UploadTask. During
	 * registration it is also stored as the temporary avatar or background URL, so PROFILE and
	 * BACKGROUND uploads need it set.
	 */
	public Uri imageUri;
	/**
	 * Only "gif" changes behaviour (see isGifFile), and the registration response may overwrite
	 * the value.
	 */
	public String extension = "jpg";
	/**
	 * Width and height sent at registration: the resampled bitmap's size, or for GIFs the decoded
	 * bounds of the file.
	 */
	public Rect size;
	/**
	 * The remote fields come from the registration response via fromJSON and feed the S3 put.
	 * Bucket and filename name the object, endpoint is set on the client, and the three keys form
	 * the session credentials.
	 */
	public String remoteFilename;
	public String remoteEndpoint;
	public String remoteBucket;
	public String remoteAccessKey;
	public String remoteSecretKey;
	public String remoteSessionKey;
	/**
	 * Sent as the S3 object's Content-Type; this class never assigns it.
	 */
	public String mimeType;
	
	private ReadTask readTask;
	private UploadTask uploadTask;
	/**
	 * Set by cancelUpload and checked when the registration response arrives, so a cancel made
	 * before the server assigned an id still reaches the server.
	 */
	private boolean cancelled;
	
	/**
	 * Set only for POST uploads whose completion answers 201 or 206 with a payload.
	 */
	public NewsFeedPost published;
	
	/**
	 * Created lazily. A copy-on-write set lets a listener add or remove itself during the
	 * notification loops without breaking them, and it ignores a listener added twice.
	 */
	private Set<UploadListener> listeners;

	/**
	 * Written from the S3 progress callback. bytesTransferred is a running sum of per-event
	 * deltas, and totalBytes is fixed before the put starts.
	 */
	public long bytesTransferred;
	public long totalBytes;
	
	/**
	 * Target box per Type used by getProcessedImageSize; POST and any type other than PROFILE or
	 * BACKGROUND use 640 by 480.
	 */
	public static final int UPLOAD_POST_IMAGE_WIDTH = 640;
	public static final int UPLOAD_POST_IMAGE_HEIGHT = 480;
	public static final int UPLOAD_PROFILE_IMAGE_WIDTH = 280;
	public static final int UPLOAD_PROFILE_IMAGE_HEIGHT = 280;
	public static final int UPLOAD_BACKGROUND_IMAGE_WIDTH = 240;
	public static final int UPLOAD_BACKGROUND_IMAGE_HEIGHT = 320;

	public Upload()
	{
	}
	
	public Upload(String postId)
	{
		this.postId = postId;
	}

	@Override
	public void fromJSON(JSONObject jsonObject)
	{
		try
		{
			// Each key falls back to the field's current value, so a response that omits a key
			// keeps what was already known.
			uploadId = jsonObject.optString("id", uploadId);
			extension = jsonObject.optString("ext", extension);
			remoteFilename = jsonObject.optString("filename", remoteFilename);
			remoteEndpoint = jsonObject.optString("endpoint", remoteEndpoint);
			remoteBucket = jsonObject.optString("bucket", remoteBucket);
			remoteAccessKey = jsonObject.optString("key", remoteAccessKey);
			remoteSecretKey = jsonObject.optString("secret", remoteSecretKey);
			remoteSessionKey = jsonObject.optString("token", remoteSessionKey);
		}
		catch (Exception e)
		{
			DebugUtil.logError(e);
		}
	}
	
	/**
	 * Needs type and size to be set, and writes the same fields that registerUpload sends.
	 */
	@Override
	public JSONObject toJSON()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("type", type.id);
			jsonObject.put("ext", extension);
			jsonObject.put("width", size.width());
			jsonObject.put("height", size.height());
		}
		catch (JSONException e)
		{
			DebugUtil.logError(e);
		}
		return jsonObject;
	}
	
	/**
	 * Handles a status message from the server after the put. "DONE" starts the completion call,
	 * and state becomes COMPLETED only when that call answers. "FAILED" fails at once, and any
	 * other or missing status is ignored.
	 */
	public void updateStatus(JSONObject payload)
	{
		DebugUtil.log("Upload.updateStatus: " + payload.toString());

		try
		{
		    String status = payload.optString("status", null);
		    if("DONE".equals(status))
		    {
		        markAsComplete();
		    }
		    else if("FAILED".equals(status))
		    {
		        state = State.FAILED;
		        updateListeners();
		    }
		}
		catch(Exception e)
		{
		    DebugUtil.logError(e);
		}
	}

	public void addListener(UploadListener listener)
	{
		if (listeners == null)
		{
			listeners = new CopyOnWriteArraySet<UploadListener>();
		}
		listeners.add(listener);
	}

	public void removeListener(UploadListener listener)
	{
		if (listeners != null)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Before notifying, clears the temporary image shown while uploading. A failure resets the
	 * temporary avatar or background. Completion resets only the avatar, since for backgrounds
	 * markAsComplete may already have set the temporary URL to the final one.
	 */
	private void updateListeners()
	{
	    if(state == State.FAILED)
	    {
            if(type == Type.PROFILE)
            {
                AppSettings.getInstance().setUserTempAvatar(null);
            }
            else if(type == Type.BACKGROUND)
            {
                AppSettings.getInstance().currentUser.tempBackgroundUrl = null;
            }
	    }
		else if(state == State.COMPLETED && type == Type.PROFILE)
		{
			AppSettings.getInstance().setUserTempAvatar(null);
		}
		
		if(listeners != null)
		{
			for(UploadListener listener : listeners)
			{
				if(listener != null)
				{
					listener.onUploadStateUpdated(this);
				}
			}
		}
	}

	/**
	 * Called directly from progressChanged rather than through runOnUiThread, so it runs on
	 * whatever thread the S3 SDK reports progress from.
	 */
	private void updateListenersProgress(float progress)
	{
		if(listeners != null)
		{
			for(UploadListener listener : listeners)
			{
				if(listener != null)
				{
					listener.onUploadProgress(this, progress);
				}
			}
		}
	}
	
	/**
	 * Restarts the flow from READING and clears an earlier cancel. GIFs skip decoding so their
	 * original bytes are uploaded. Other images are decoded in ReadTask unless a bitmap is already
	 * present; in that case size must already be set for registration.
	 */
	public void upload()
	{
		DebugUtil.log("UPLOAD STARTED");
		
		cancelled = false;
		state = State.READING;
		updateListeners();

	    if(!isGifFile())
	    {
    		if(imageBitmap == null)
    		{
    			// Cancelling a read that is still running keeps two tasks from both calling
    			// registerUpload.
    			if (readTask != null)
    			{
    				readTask.cancel(true);
    			}
    			
    			readTask = new ReadTask();
    			readTask.execute(imageUri);
    		}
    		else
    		{
    			registerUpload();
    		}
	    }
	    else
	    {
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        // Only the header is parsed, which fills outWidth and outHeight without allocating
	        // pixels.
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(FileUtils.getPath(MainActivity.getContext().getApplicationContext(), imageUri), options);

	        final int imageHeight = options.outHeight;
	        final int imageWidth = options.outWidth;

	        size = new Rect(0, 0, imageWidth, imageHeight);
	        
            registerUpload();
	    }
	}
	
	private boolean isGifFile()
	{
	    return "gif".equals(extension);
	}

	/**
	 * Announces REGISTERING and shows the local image as the temporary avatar or background
	 * meanwhile. It then posts type, extension and size to the service.
	 */
	private void registerUpload()
	{
		readTask = null;
		state = State.REGISTERING;
		
		if(type == Type.PROFILE)
		{
			AppSettings.getInstance().setUserTempAvatar(imageUri.toString());
		}
		else if(type == Type.BACKGROUND)
		{
		    AppSettings.getInstance().currentUser.tempBackgroundUrl = imageUri.toString();
		}
		
		updateListeners();

		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("type", type.id);
			jsonObject.put("ext", extension);
			jsonObject.put("width", size.width());
			jsonObject.put("height", size.height());
		}
		catch (JSONException e)
		{
			DebugUtil.logError(e);
		}

		DebugUtil.log(jsonObject.toString());
		// Inside the handler, this refers to the handler, so the upload is captured here for
		// addPendingUpload.
		final Upload me = this;
		WebService.registerUpload(jsonObject, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject payload)
			{
				DebugUtil.log("response: " + payload.toString());
				try
				{
					// Expects {"status":{"success":true},"payload":{...}}. Any other shape, or a
					// JSON error, falls through to FAILED below.
					if(payload.has("status"))
					{
						JSONObject status = payload.getJSONObject("status");
						boolean success = status.getBoolean("success");
						if(success)
						{
							fromJSON(payload.getJSONObject("payload"));
							// fromJSON has just set uploadId, so cancelUpload can now cancel on
							// the server too.
							if(cancelled)
							{
								cancelUpload();
								return;
							}
							uploadToAmazon();
		                    // Added only after registration succeeds, so the failure paths here
		                    // never leave a pending entry.
		                    AppSettings.getInstance().currentUser.addPendingUpload(me);
		                    return;
						}
					}
				}
				catch (JSONException e)
				{
					DebugUtil.logError(e);
				}
				state = State.FAILED;
				updateListeners();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
			    DebugUtil.log(statusCode + "\t\t" + errorResponse);
				DebugUtil.logError(throwable);
				
				// A 423 is shown as uploads being disabled; every other failure is shown as a
				// generic upload failure.
				if(statusCode == 423)
				{
				    AlertUtil.show(R.string.uploads_disabled_title, R.string.uploads_disabled_body);
				}
				else
				{
				    AlertUtil.show(R.string.upload_failed_title, R.string.upload_failed_body);
				}
				state = State.FAILED;
				updateListeners();
			}
		});
	}
	
	/**
	 * Public so a retry can resend with the existing registration. It replaces any running put
	 * task, so at most one put runs per upload.
	 */
	public void uploadToAmazon()
	{
		DebugUtil.log("IMAGE REGISTERED: " + remoteFilename);

		state = State.UPLOADING;
		updateListeners();

		if(uploadTask != null)
		{
			uploadTask.cancel(true);
		}
		
		uploadTask = new UploadTask();
		uploadTask.execute();
	}
	
	/**
	 * Runs on the main thread after S3 reports completion. The service's answer moves the upload
	 * to PROCESSING, where it waits for updateStatus.
	 */
	private void uploadSuccess()
	{
		WebService.markUploadWithIdUploaded(this, new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject errorResponse)
			{
				state = State.PROCESSING;
				updateListeners();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				state = State.FAILED;
				updateListeners();
			}
		});
	}

	/**
	 * Asks the service to finish the upload, choosing the post, cover or profile completion call
	 * by type. PROFILE and any type other than POST or BACKGROUND use the profile call.
	 */
	private void markAsComplete()
	{
	    final Upload me = this;
		FCJsonResponseHandler handler = new FCJsonResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject errorResponse)
			{
			    // The parameter named errorResponse holds the success body here. A null payload
			    // skips the model updates below but still completes the upload.
			    JSONObject payload = WebService.ifSuccessReturnPayload(errorResponse);
			    AppSettings.getInstance().currentUser.removePendingUpload(me);
				// Every successful answer removes the pending entry and sets COMPLETED, even when
				// the status code or payload doesn't update any model.
				if (type == Type.POST)
                {
                    if (payload != null && (statusCode == 201 || statusCode == 206)) 
                    {
                        published = new NewsFeedPost();
                        published.fromJSON(payload);
                        Analytics.postSubmitted();
                    }
                }
				else
				{
				    DebugUtil.log("RESPONSE: " + statusCode);
				    DebugUtil.log("RESPONSE: " + payload);
				    // Only a 201 with a payload carries the updated user. Its backgroundUrl or
				    // imageUrl replaces the current user's, and the current user is saved.
				    if(payload != null && statusCode == 201)
				    {
                        User user = new User();
                        user.fromJSON(payload);
                        
                        if (type == Type.BACKGROUND)
                        {
                            AppSettings.getInstance().currentUser.user.backgroundUrl = user.backgroundUrl;
                            AppSettings.getInstance().currentUser.tempBackgroundUrl = user.backgroundUrl;
                        }
                        else
                        {
                            AppSettings.getInstance().setUserAvatar(user.imageUrl);
                        }
                        AppSettings.getInstance().saveCurrentUser();
				    }
				}
				state = State.COMPLETED;
				updateListeners();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
			    // 404 and 424 drop the pending entry but keep the current state. Other codes set
			    // FAILED and leave the entry in the pending list. Listeners are notified either
			    // way.
			    if(statusCode == 404 || statusCode == 424)
			    {
			        AppSettings.getInstance().currentUser.removePendingUpload(me);
			    }
			    else
			    {
				    state = State.FAILED;
			    }
				updateListeners();
			}
		};
		
		if(type == Type.POST)
		{
			WebService.completePostUpload(this, handler);
		}
		else if(type == Type.BACKGROUND)
		{
		    WebService.completeProfileCoverUpload(this, handler);
		}
		else
		{
			WebService.completeProfileUpload(this, handler);
		}
	}

	/**
	 * Used when the put or a refresh fails, and unlike the other FAILED paths it also drops the
	 * pending entry.
	 */
	private void uploadFailed()
	{
		state = State.FAILED;
		AppSettings.getInstance().currentUser.removePendingUpload(this);
		updateListeners();
	}
	

	
	/**
	 * Before registration this only sets cancelled and stops a read; the registration callback
	 * then calls back in. With an uploadId it also stops the put, drops the pending entry and asks
	 * the service to cancel, ignoring the answer. State isn't changed and listeners aren't
	 * notified.
	 */
	public void cancelUpload()
	{
		cancelled = true;
		if(readTask != null)
		{
			readTask.cancel(true);
			readTask = null;
		}
		
		if(uploadId != null)
		{
			if(uploadTask != null)
			{
				uploadTask.cancel(true);
				uploadTask = null;
			}
			
			AppSettings.getInstance().currentUser.removePendingUpload(this);
			
			WebService.cancelUpload(uploadId, new FCJsonResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject errorResponse)
				{
					DebugUtil.log("CANCELED UPLOAD: " + uploadId);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
				{
				}
           });
		}
	}
	
	/**
	 * On a successful answer the bytes are put again with the credentials already held, since the
	 * response isn't parsed. A 409 means the server already has this upload complete.
	 */
	public void refreshUpload()
	{
	    state = State.RETRYING;
	    final Upload me = this;
	    
	    WebService.refreshUploadWithId(uploadId, new FCJsonResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject errorResponse)
            {
                uploadToAmazon();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                if(statusCode == 409)
                {
                    AlertUtil.show("Retry Failed", "Sorry your upload has already completed!");
                    AppSettings.getInstance().currentUser.removePendingUpload(me);
                    state = State.COMPLETED;
                    updateListeners();
                }
                else
                {
                    uploadFailed();
                }
            }
       });
	}

	/**
	 * Decodes and resizes off the main thread; onPostExecute runs on the main thread and continues
	 * to registration.
	 */
	private class ReadTask extends AsyncTask<Uri, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(Uri... args)
		{
			Bitmap imageBitmap = null;
			
			try
			{
				Uri imageUri = args[0];
				
			    DebugUtil.log("IMAGE URI: " + imageUri.toString());
				// Any exception from decoding or resampling leaves a null result, which
				// onPostExecute treats as a failed read.
				imageBitmap = ImageUtil.getCorrectlyOrientedImage(imageUri, 1280);

				if(imageBitmap != null)
				{
					// Resampled to the box from getProcessedImageSize, so the size later sent at
					// registration is the final pixel size.
					Rect processed = getProcessedImageSize(imageBitmap);
					imageBitmap = ImageUtil.resample(imageBitmap, processed.width(), processed.height());
				}
			}
			catch(Exception e)
			{
				DebugUtil.logError(e);
			}
			
			return imageBitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			if(result != null)
			{
				imageBitmap = result;
				size = new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());

				registerUpload();
			}
			else
			{
				imageBitmap = null;
				size = null;
				
				readFailed();
			}
		}
	}
	
	/**
	 * Builds the request body, then blocks on the S3 put. The outcome arrives through the progress
	 * listener or the catch block, each posted to the main thread.
	 */
	private class UploadTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Reset so a repeated put reports progress from zero.
				bytesTransferred = 0;
				
				InputStream inputStream;
				// GIFs stream the original file. Other images are compressed to JPEG at quality 90
				// in memory, so the exact length is known for Content-Length.
				if(isGifFile())
				{
					File file = new File(FileUtils.getPath(MainActivity.getContext().getApplicationContext(), imageUri));
					totalBytes = file.length();
					inputStream = new FileInputStream(file);
				}
				else
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					byte[] data = bos.toByteArray();
					bos.close();
					
					totalBytes = data.length;
					inputStream = new ByteArrayInputStream(data);
				}
				
				ObjectMetadata metadata = new ObjectMetadata();
				metadata.setContentLength(totalBytes);
				metadata.setContentType(mimeType);
				
				PutObjectRequest request = new PutObjectRequest(remoteBucket, remoteFilename, inputStream, metadata);
				request.setGeneralProgressListener(new ProgressListener()
				{
					@Override
					public void progressChanged(ProgressEvent progressEvent)
					{
					    DebugUtil.log("total bytes" + totalBytes);
						// Events carry deltas, so they are summed; for example, 150000 of 200000
						// bytes reports 0.75. The clamp keeps the reported fraction between 0 and
						// 1.
						bytesTransferred += progressEvent.getBytesTransferred();
						DebugUtil.log("bytes transferred" + bytesTransferred);
						updateListenersProgress(Math.max(Math.min(1.0f, (float)bytesTransferred / totalBytes), 0.0f));

						// Completion and failure go through runOnUiThread, so state changes and
						// listener calls happen on the main thread.
						if(progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE)
						{
							MainActivity.getInstance().runOnUiThread(
								new Runnable() 
								{
									@Override
									public void run() 
									{
										uploadSuccess();
									}
								}
							);
						    DebugUtil.log("UPLOADED!");
						}
						else if(progressEvent.getEventCode() == ProgressEvent.FAILED_EVENT_CODE)
						{
							MainActivity.getInstance().runOnUiThread(
								new Runnable() 
								{
									@Override
									public void run() 
									{
										uploadFailed();
									}
								}
							);
						}
					}
				});

				// Session credentials need all three values from registration, and the endpoint
				// from the same response replaces the client default.
				BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(
						remoteAccessKey,
						remoteSecretKey,
						remoteSessionKey);
				AmazonS3Client s3Client = new AmazonS3Client(sessionCredentials);
				s3Client.setEndpoint(remoteEndpoint);
				s3Client.putObject(request);
			}
			catch (Exception e)
			{
				// Any exception while building or sending the put ends in uploadFailed on the main
				// thread.
				DebugUtil.logError(e);
				
				MainActivity.getInstance().runOnUiThread(
					new Runnable() 
					{
						@Override
						public void run() 
						{
							uploadFailed();
						}
					}
				);
			}
			return null;
		}
	}
	

	private void readFailed()
	{
	}

	/**
	 * Picks the size ReadTask resamples to. A ratio within 0.01 of the box is scaled so one side
	 * matches exactly: a 1280x961 post image has ratio 1.3319 against 1.3333, so width becomes 640
	 * and height 640/1.3319 = 480.5, truncated to 480. This also enlarges smaller images, so
	 * 320x240 becomes 640x480. Other ratios taller than the box are set to the full box, and
	 * shorter ones keep their size, so a 200x100 profile image stays 200x100.
	 */
	public Rect getProcessedImageSize(Bitmap bitmapImage)
	{
		int oldHeight = bitmapImage.getHeight();
		int oldWidth = bitmapImage.getWidth();
		
		int width;
		int height;

		int maxWidth;
		int maxHeight;
		
        if(type == Type.PROFILE)
        {
            maxWidth = UPLOAD_PROFILE_IMAGE_WIDTH;
            maxHeight = UPLOAD_PROFILE_IMAGE_HEIGHT;
        }
        else if(type == Type.BACKGROUND)
        {
            maxWidth = UPLOAD_BACKGROUND_IMAGE_WIDTH;
            maxHeight = UPLOAD_BACKGROUND_IMAGE_HEIGHT;
        }
		else
		{
			maxWidth = UPLOAD_POST_IMAGE_WIDTH;
			maxHeight = UPLOAD_POST_IMAGE_HEIGHT;
		}

		float oldAR = oldWidth / (float)oldHeight ;
		float newAR = maxWidth / (float)maxHeight;
		
		// If the values are close to the same ratio, we'll want to resize to the exact dims
		if(Math.abs(oldAR - newAR) < 0.01)
		{
			// The image is relatively taller than the target, so fix the width to the exact dim
			if (oldAR < newAR)
			{
				width = maxWidth;
				height = (int) ((float)width / oldAR);
			}
			// Otherwise fix the height to the exact dim
			else
			{
				height = maxHeight;
				width = (int) ((float)height * oldAR);
			}
		}
		else
		{
			// If the height is larger than the max height,
			// resize to the max dimensions
			if (oldHeight > maxHeight)
			{
				height = maxHeight;
				width = maxWidth;
			}
			// If the height is smaller than the max height,
			// keep the width and height at their original size
			else
			{
				width = oldWidth;
				height = oldHeight;
			}
		}

		return new Rect(0, 0, width, height);
	}
	
    /**
     * Uploads match by uploadId once registered; before that an upload equals only itself.
     * hashCode uses the same id.
     */
    @Override
    public boolean equals(Object object)
    {
        if(!(object instanceof Upload))
        {
            return false;
        }
        
        Upload other = (Upload)object;
        if(other == this)
        {
            return true;
        }
        
        if(uploadId != null && uploadId.equals(other.uploadId))
        {
            return true;
        }
        
        return false;
    }
    
    @Override
    public int hashCode() 
    {
        return uploadId.hashCode();
    }
}
