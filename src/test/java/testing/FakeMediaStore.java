/*
 * Content provider for tests that stands in for MediaStore: addImage writes a solid-colour JPEG
 * and keeps a row for it in instance state, which query filters by a numeric last path segment or
 * a bucket id argument, and openFile serves by id. Rows are visible to content resolvers only
 * through the instance that install registers.
 */
package testing;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.ImageColumns;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/**
 * The MediaStore ("media" authority) of a test: image rows made by the test, each backed by a real
 * JPEG file. A query by id answers that row, one with a bucket id argument that bucket's rows.
 */
public class FakeMediaStore extends QueryOnlyProvider {

	/**
	 * The order here fixes the row layout used below: index 0 is the id, 1 the path, 3 the bucket
	 * id.
	 */
	private static final String[] COLUMNS = { ImageColumns._ID, ImageColumns.DATA, ImageColumns.DISPLAY_NAME,
			ImageColumns.BUCKET_ID, ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.MIME_TYPE, ImageColumns.SIZE,
			ImageColumns.ORIENTATION, ImageColumns.DATE_TAKEN };

	private final List<Object[]> rows = new ArrayList<Object[]>();

	public static FakeMediaStore install() {
		return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
	}

	/**
	 * Writes a width x height JPEG into dir and adds its row.
	 */
	public File addImage(File dir, long id, String bucketId, String bucketName, int width, int height)
			throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// The red level varies with the id, so images are told apart by colour, e.g. id 7 gives
		// 280 % 256 = 24.
		g.setColor(new Color((int) (id * 40) % 256, 120, 200));
		g.fillRect(0, 0, width, height);
		g.dispose();
		File file = new File(dir, "IMG_" + id + ".jpg");
		ImageIO.write(img, "jpg", file);
		// Every row gets orientation "90", and DATE_TAKEN is a fixed base plus the id, so dates
		// sort like ids.
		rows.add(new Object[] { id, file.getPath(), file.getName(), bucketId, bucketName, "image/jpeg",
				file.length(), "90", 1700000000000L + id });
		return file;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		String last = uri.getLastPathSegment();
		for (Object[] row : rows) {
			// A collection URI ends in a word, not digits, so the id filter applies only to URIs
			// such as .../media/7.
			boolean byId = last.matches("\\d+");
			// The bucket filter compares the first argument as a string, matching the String
			// bucket ids stored by addImage.
			boolean byBucket = args != null && selection != null && selection.contains(ImageColumns.BUCKET_ID);
			if ((!byId || row[0].toString().equals(last)) && (!byBucket || row[3].equals(args[0]))) {
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored; any match is opened read-only.
		for (Object[] row : rows) {
			if (row[0].toString().equals(uri.getLastPathSegment())) {
				return ParcelFileDescriptor.open(new File((String) row[1]), ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports image/jpeg, whether or not it has a row.
		return "image/jpeg";
	}
}
