/*
 * Manages image and PDF files under a fixed folder on external storage. It creates the folder,
 * copies and deletes files relative to it, treats zero-length files as absent, and turns input
 * images into reduced, upright JPEGs. WriteImage reads the EXIF orientation, picks a decode sample
 * size from the file size, decodes, then scales the image to at most MAX_WIDTH pixels wide and
 * rotates it before compressing. The cleanup methods delete the image files missing from a keep
 * list, or every PDF.
 */
package com.lanvelix.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FilesManager {
	/**
	 * Widest output in pixels that WriteImage keeps; wider images are scaled down proportionally.
	 */
	static int MAX_WIDTH = 480;
	public static String MAIN_DIR = Environment.getExternalStorageDirectory().toString() + "/DCIM/QRInventory";
		
	public static void createDirectory() throws Exception {
		String state = Environment.getExternalStorageState();
   		// Any state other than mounted read-write, such as storage shared over USB, stops the
   		// operation with an error.
   		if (! Environment.MEDIA_MOUNTED.equals(state)) {
   			throw new Exception("You need to turn off USB storage before performing this action.");
		}
		File f = new File(MAIN_DIR);
		if (! f.exists()) {
			try {
				f.mkdirs();
			} catch (Exception e) {
				String err = (e.getMessage() == null)?"undefined":e.getMessage();
				throw new Exception(err);
			}
		}
	}

	public static void copyFile(String input, String output) throws Exception {
		String state = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(state)) {
			throw new Exception("You need to turn off USB storage before performing this action.");
		}
		
		try {
			File image  = new File(input);
			// Only the destination is placed under MAIN_DIR; input is a full path.
			File newImage = new File(MAIN_DIR + "/" + output);

			FileInputStream inStream = new FileInputStream(image);
			FileOutputStream outStream = new FileOutputStream(newImage);

			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read reports the end of the stream.
			while ((len = inStream.read(buf)) > 0){
				outStream.write(buf, 0, len);
			}
			inStream.close();
			outStream.close();
		} catch (Exception e) {
			throw new Exception("File copy failed: " + e.getMessage());
		}
	}

	public static boolean deleteFile(String file) {
		File f = new File(MAIN_DIR + "/" + file);
		return f.delete();
	}

	public static boolean deleteFileNoPrefix(String file) {
		File f = new File(file);
		return f.delete();
	}

	// to avoid blank files
	public static boolean fileExists(String file) {
		File f = new File(MAIN_DIR + "/" + file);

		if (! f.exists())
			return false;
		// A zero-length file is deleted as a side effect and reported as missing.
		if (f.length() == 0) {
			f.delete();
			return false;
		}
		return true;
	}

	// to avoid blank files
	public static boolean fileExistsNoPrefix(String file) {
		File f = new File(file);
		if (! f.exists())
			return false;
		if (f.length() == 0) {
			f.delete();
			return false;
		}
		return true;
	}

	public static void WriteImage(String tmpImageFile, String imageFile) throws Exception {
		// check orientation to rotate the image at MAX_WIDTH
		ExifInterface exif = new ExifInterface(tmpImageFile);
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

		int rotate = 0;
		// EXIF values 6, 3 and 8 map to rotations of 90, 180 and 270 degrees; any other value
		// leaves the image unrotated.
		if(orientation == 6) { // left
			rotate = 90;
		} else if(orientation == 3) { // upside down
			rotate = 180;
		} else if(orientation == 8) { // right
			rotate = 270;
		}

        File tmpImage  = new File(tmpImageFile);
        if (! tmpImage.exists()) {
        	throw new Exception("image file does not exist");
        }
        // Size is counted in units of 1000 bytes, so a file under 1000 bytes counts as zero and is
        // rejected.
        long fileLen = tmpImage.length()/1000;  // size now in kb
        if (fileLen == 0L) {
        	throw new Exception("image file has zero length");
        }

        // downsample the image if more than 256k
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        int sampleSize = 1;
        // Each halving of width and height cuts the pixel count by four, so the size estimate is
        // divided by four. For example, 3000 KB gives sample 2 and 750, then 4 and 187, and stops
        // at 4; the cap ends the loop at 8.
        while (fileLen > 256L) {
        	sampleSize = sampleSize*2;
        	fileLen = fileLen/4;
        	if (sampleSize >= 8)
        		break;
        }
		options.inSampleSize = sampleSize;
		
        Bitmap src = BitmapFactory.decodeFile(tmpImageFile, options);
        if (src == null) {
        	throw new Exception("image file cannot be decoded");
        }
        
		FileOutputStream out;
		String newImage = MAIN_DIR + "/" + imageFile;
		try {
		    out = new FileOutputStream(newImage);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		// outWidth and outHeight hold the decoded, already subsampled size, so MAX_WIDTH is
		// checked against that.
		int width = options.outWidth;
		int height = options.outHeight;
		if (width > MAX_WIDTH || rotate > 0) {
			Matrix matrix = new Matrix();
			if (width > MAX_WIDTH) {
				// Height uses the same factor to keep the aspect ratio; width 960 gives 0.5, so a
				// 960x720 bitmap becomes 480x360.
				float scaleWidth = ((float) MAX_WIDTH) / width;
				float scaleHeight = scaleWidth;
				matrix.postScale(scaleWidth, scaleHeight); //resize the bitmap
			}
			if (rotate > 0) {
				matrix.postRotate(rotate);
			}
			// Scaling is applied before rotation, so a portrait result that was turned by 90
			// degrees ends up MAX_WIDTH tall rather than wide.
			Bitmap bm = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
			// JPEG quality 85 is used whatever the source format was.
			bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} else {
			src.compress(Bitmap.CompressFormat.JPEG, 85, out);
		}
	    try {
	        out.close();
	    } catch (Exception e) {
			throw new Exception(e.getMessage());
	    }
	}

	public static void RemoveAllFilesExcept(ArrayList<String> imgs) {
        File dir = new File(MAIN_DIR);
        if (!dir.exists())
        	return;
        String[] files = dir.list();
        if (files == null)
        	return;
        for (int i=0; i<files.length; i++) {
        	String fname = files[i];
        	// Only names ending in .jpg, .jpeg or .png are candidates, and the match is
        	// case-sensitive.
        	if (! fname.endsWith(".jpg") && !fname.endsWith(".jpeg") && !fname.endsWith(".png")) {
        		continue;
        	}
        	// A null list keeps nothing, so every image file in the folder is removed.
        	if (imgs != null && imgs.contains(fname)) {
        		// keep the files that are in the list
        		continue;
        	}
       		new File(MAIN_DIR + "/" + fname).delete();
        }
	}

	public static void RemoveAllPDFFiles() {
        File dir = new File(MAIN_DIR);
        if (!dir.exists())
        	return;
        String[] files = dir.list();
        if (files == null)
        	return;
        for (int i=0; i<files.length; i++) {
        	String fname = files[i];
        	if (! fname.endsWith(".pdf")) {
        		continue;
        	}
    		new File(MAIN_DIR + "/" + fname).delete();
        }
	}

}
