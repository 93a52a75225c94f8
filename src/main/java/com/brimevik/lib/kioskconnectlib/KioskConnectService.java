/*
 * Exposes the device's photo library to network clients over HTTP and runs a KryoNet server for
 * discovery. startWifiService creates the MediaLibrary and starts a cursor loader; each finished
 * load swaps the cursor into the library, rebuilds the REST server and starts the discovery server
 * if none is running. The nested Restlets answer JSON or JPEG requests from mediaLibrary and the
 * activity's content resolver. They report album listings and close requests to the optional
 * listener. stopService shuts both servers down.
 */
package com.brimevik.lib.kioskconnectlib;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import com.brimevik.lib.kioskconnectlib.media.Image;
import com.brimevik.lib.kioskconnectlib.media.ImageAlbum;
import com.brimevik.lib.kioskconnectlib.media.MediaLibrary;
import com.esotericsoftware.kryonet.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.Component;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Protocol;
import org.restlet.representation.ObjectRepresentation;
import org.restlet.routing.Router;

public class KioskConnectService implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "KioskConnectLib";

	/**
	 * Target for the longest side when choosing the sample size in decodeSampledBitmap.
	 */
	private static final int MAX_FULLIMAGE_RESOLUTION = 3000;

	private static final int TCP_REST_SERVICE_PORT = 50000;
	
	private static final int UDP_DISCOVERY_PORT = 19200;

	/**
	 * Answers /albums/{id}/images; an id the library does not know gets an error JSON body instead
	 * of the image list.
	 */
	private class AlbumImageProviderRestlet extends Restlet {
		@Override
		public void handle(Request request, Response response) {
			String albumId = (String) request.getAttributes().get("id");
			ImageAlbum album = mediaLibrary.getAlbum(albumId);
			if (album != null) {
				response.setEntity(album.getImagesJSON().toString(),
						MediaType.APPLICATION_JSON);
			} else {
				response.setEntity("{\"error\": \"invalid id\"}",
						MediaType.APPLICATION_JSON);
			}
		}
	}

	private class AlbumProviderRestlet extends Restlet {
		@Override
		public void handle(Request request, Response response) {
			// An album listing counts as client contact, so the listener is told before the reply
			// is built.
			receiveRequest();
			response.setEntity(mediaLibrary.getAlbumsJSON().toString(),
					MediaType.APPLICATION_JSON);
		}
	}

	private class CloseConnectionRestlet extends Restlet {
		@Override
		public void handle(Request request, Response response) {
			// The reply entity is set before the listener runs, so the client still gets its
			// result whatever the callback does.
			response.setEntity("{\"result\": \"ok\"}", MediaType.APPLICATION_JSON);
			if (listener != null) {
				listener.onKioskCloseConnectionRequest();
			}
		}
	}

	private class FullImageProviderRestlet extends Restlet {
		@Override
		public void handle(Request request, Response response) {
			String imageId = (String) request.getAttributes().get("id");
			if (imageId != null) {
				long id = Long.parseLong(imageId);
				Image image = mediaLibrary.getImage(id);
				if (image != null) {
					System.gc();
					Bitmap fullImage = rescaleImage(image,
							MAX_FULLIMAGE_RESOLUTION);
					if (fullImage != null) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// Quality 98 into a memory buffer; the bitmap is recycled right after
						// because only the encoded bytes are sent.
						fullImage.compress(Bitmap.CompressFormat.JPEG, 98, bos);
						fullImage.recycle();
						System.gc();
						ObjectRepresentation<byte[]> or = new ObjectRepresentation<byte[]>(
								bos.toByteArray(), MediaType.IMAGE_JPEG) {
							@Override
							public void write(OutputStream os) throws IOException {
								super.write(os);
								os.write(getObject());
								// The full-size variant calls release() once written; the
								// thumbnail variant does not.
								release();
							}
						};
						response.setEntity(or);
					} else {
						response.setEntity("{\"error\": \"error reading image\"}",
								MediaType.APPLICATION_JSON);
					}
				} else {
					response.setEntity("{\"error\": \"invalid id\"}",
							MediaType.APPLICATION_JSON);
				}
			} else {
				response.setEntity("{\"error\": \"invalid id\"}",
						MediaType.APPLICATION_JSON);
			}
		}

		/**
		 * Decodes in two passes over the same file: bounds first, then a sampled decode. Any
		 * exception is logged and null is returned, which handle turns into the error reading
		 * image reply.
		 */
		private Bitmap rescaleImage(Image image, int maxSize) {
			Bitmap bitmap = null;
			try {
				Uri fileUri = Uri.fromFile(new File(image.getFilePath()));
				InputStream fileInputStream = activity.getContentResolver()
						.openInputStream(fileUri);

				// first pass only reads the image dimensions
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fileInputStream, null,
						decodeOptions);
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}

				// The bounds pass consumed and closed the first stream, so the file is opened
				// again for the pixel decode.
				fileInputStream = activity.getContentResolver()
						.openInputStream(fileUri);

				bitmap = decodeSampledBitmap(fileInputStream, decodeOptions,
						maxSize);
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}

			} catch (Exception e) {
				Log.e(TAG, "Unable to read image " + image.getFilePath(), e);
			}
			return bitmap;
		}

		/**
		 * Picks the sample size from the larger side. 6000x4000 with maxSize 3000 gives
		 * ceil(6000/3000) = 2. 4000x7000 gives ceil(7000/3000) = 3. When both sides are within
		 * maxSize it stays 1. Square images take the height branch, which yields the same value.
		 */
		private Bitmap decodeSampledBitmap(InputStream bmpStream,
				BitmapFactory.Options options, int maxSize) {
			int inSampleSize = 1;
			if (options.outWidth > maxSize || options.outHeight > maxSize) {
				if (options.outWidth > options.outHeight) {
					inSampleSize = (int) Math.ceil((float) options.outWidth
							/ maxSize);
				} else {
					inSampleSize = (int) Math.ceil((float) options.outHeight
							/ maxSize);
				}
			}

			// New options, so the bounds-only flag and out fields from the first pass do not carry
			// over.
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inJustDecodeBounds = false;
			decodeOptions.inSampleSize = inSampleSize;
			return BitmapFactory.decodeStream(bmpStream, null, decodeOptions);
		}

	}

	private class ThumbImageProviderRestlet extends Restlet {
		@Override
		public void handle(Request request, Response response) {
			String imageId = (String) request.getAttributes().get("id");
			if (imageId != null) {
				long id = Long.parseLong(imageId);
				Image image = mediaLibrary.getImage(id);
				if (image != null) {
					// The thumbnail comes from MediaStore by the same id, not from the file
					// itself; null means none could be produced.
					Bitmap thumbBmp = MediaStore.Images.Thumbnails.getThumbnail(
							activity.getContentResolver(),
							id,
							MediaStore.Images.Thumbnails.MINI_KIND,
							null);
					if (thumbBmp == null) {
						response.setEntity("{\"error\": \"error reading image\"}",
								MediaType.APPLICATION_JSON);
						return;
					}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					thumbBmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
					thumbBmp.recycle();
					ObjectRepresentation<byte[]> or = new ObjectRepresentation<byte[]>(
							bos.toByteArray(), MediaType.IMAGE_JPEG) {
						@Override
						public void write(OutputStream os) throws IOException {
							super.write(os);
							os.write(getObject());
						}
					};
					response.setEntity(or);
				} else {
					response.setEntity("{\"error\": \"invalid id\"}",
							MediaType.APPLICATION_JSON);
				}
			} else {
				response.setEntity("{\"error\": \"invalid id\"}",
						MediaType.APPLICATION_JSON);
			}
		}
	}

	/**
	 * May be null; every callback site checks before calling.
	 */
	private KioskConnectServiceListener listener;

	private Activity activity;

	/**
	 * Created in startWifiService and fed by the loader callbacks; the Restlets read from it.
	 */
	private MediaLibrary mediaLibrary;

	private Component restServer;
	
	private Server serviceDiscoveryServer;

	public KioskConnectService(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Must run before any loader callback, since onLoadFinished and onLoaderReset use
	 * mediaLibrary.
	 */
	public void startWifiService(KioskConnectServiceListener listener,
			LoaderManager loaderMgr) {
		// create media library
		mediaLibrary = new MediaLibrary();
		this.listener = listener;
		loaderMgr.initLoader(0, null, this);
	}

	/**
	 * The discovery server reference is cleared so a later load creates a new one; the REST
	 * component is only stopped.
	 */
	public void stopService() {
		if (restServer != null) {
			if (restServer.isStarted()) {
				try {
					restServer.stop();
				} catch (Exception e) {
					Log.e(TAG,
							"Unable to stop rest server", e);
				}
			}
		}
		if(serviceDiscoveryServer != null) {
			serviceDiscoveryServer.stop();
			serviceDiscoveryServer = null;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return MediaLibrary.getCompatibleLoader(activity);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Every finished load rebuilds the REST server on the new data; the discovery server is
		// only created when none exists.
		mediaLibrary.swapData(data);
		startRestService();
		startDiscoveryServer();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The library is left without a cursor, while both servers keep running.
		mediaLibrary.swapData(null);
	}

	/**
	 * Any running component is stopped first so the new one can bind the same port.
	 */
	private void startRestService() {
		if (restServer != null) {
			if (restServer.isStarted()) {
				try {
					restServer.stop();
				} catch (Exception e) {
					Log.e(TAG,
							"startRestService: Unable to stop rest server", e);
				}
			}
		}
		restServer = new Component();
		restServer.getServers().add(Protocol.HTTP, TCP_REST_SERVICE_PORT);
		// Routes under one router; {id} becomes the id attribute the Restlets read.
		Router router = new Router(restServer.getContext().createChildContext());
		router.attach("/albums", new AlbumProviderRestlet());
		router.attach("/albums/{id}/images", new AlbumImageProviderRestlet());
		router.attach("/images/{id}/thumb", new ThumbImageProviderRestlet());
		router.attach("/images/{id}/full", new FullImageProviderRestlet());
		router.attach("/closeConnection", new CloseConnectionRestlet());
		restServer.getDefaultHost().attach(router);
		try {
			restServer.start();
		} catch (Exception e) {
			Log.e(TAG, "Unable to start rest server", e);
		}
	}

	private void startDiscoveryServer()
	{
		// Started once; a later load of the media library keeps the running server.
		if(serviceDiscoveryServer != null) {
			return;
		}
		serviceDiscoveryServer = new Server();
		try {
			// KryoNet bind(tcpPort, udpPort): TCP on 19201, UDP on 19200.
			serviceDiscoveryServer.bind(UDP_DISCOVERY_PORT + 1, UDP_DISCOVERY_PORT);
			serviceDiscoveryServer.start();
		} catch (IOException e) {
			Log.e(TAG, "Unable to start service discovery server", e);
			// A later load of the media library tries again.
			serviceDiscoveryServer = null;
		}
	}
	
	/**
	 * Shared by request handlers to signal client activity to the optional listener.
	 */
	private void receiveRequest() {
		if (listener != null) {
			listener.onKioskConnectionReceiveRequest();
		}
	}
}
