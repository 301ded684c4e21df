package com.wellavio.cloud.notes.selfchat;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Thumbnails for the rows of files that are not text notes.
 */
public class FileOpen {

	/**
	 * The file's image scaled down by Global.getThumbImg; null when it is no image. A missing file
	 * throws FileNotFoundException.
	 */
	public Bitmap getFileThumb(Context context, File file) throws IOException {
		if(!file.exists()){
			throw new FileNotFoundException(file.getPath());
		}
		return Global.globalObj.getThumbImg(file);
	}
}
