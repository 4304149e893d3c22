/*
 * onCreate walks external storage once and groups every picture by the folder that directly holds
 * it; the folders list fixes the order of the folder grid. Two screens are swapped with
 * setContentView, and showingAlbum tells onBackPressed which one is up. One adapter serves both
 * screens and chooses its mode by item layout. Thumbnails are decoded in the background, and the
 * view tag drops results meant for a view that has since been reused.
 */
package com.talvitia.imagebrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.mmx.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The album: the folders of the external storage that hold pictures, then a folder's pictures.
 * Picking one returns RESULT_OK with its file path in the extra "image".
 */
public class ImageBrowserActivity extends Activity {

	/**
	 * Insertion order is the order scan meets folders. Sorted names come depth first, so in A
	 * holding a.jpg and B/b.jpg, "B" sorts before "a" and A/B is added before A. Each list holds
	 * at least one file.
	 */
	private LinkedHashMap<File, List<File>> albums = new LinkedHashMap<File, List<File>>();
	private List<File> folders;
	/**
	 * True while a folder's pictures are shown, false on the folder grid.
	 */
	private boolean showingAlbum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scan(Environment.getExternalStorageDirectory());
		// Taken after the scan; grid positions index into this list.
		folders = new ArrayList<File>(albums.keySet());
		showFolders();
	}

	/** Collects the picture files of a folder and its subfolders, hidden ones left out. */
	private void scan(File dir) {
		// listFiles gives null for an unreadable folder, which is then skipped.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		// Sorts by path name, which orders both albums and their pictures.
		Arrays.sort(files);
		for (File f : files) {
			// Hidden folders are never entered, so nothing below them is listed.
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				scan(f);
			} else if (f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)")) {
				// The entry is created with a folder's first picture, so a folder whose pictures
				// are all in subfolders never appears itself.
				if (!albums.containsKey(dir)) {
					albums.put(dir, new ArrayList<File>());
				}
				albums.get(dir).add(f);
			}
		}
	}

	private void showFolders() {
		showingAlbum = false;
		// Each switch inflates a fresh layout, so the back view and grid listener must be wired
		// again every time.
		setContentView(R.layout.activity_image_browser);
		initBack();
		GridView grid = (GridView) findViewById(R.id.main_grid);
		grid.setAdapter(new GridAdapter(folders, R.layout.imagebrowser_grid_group_item));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showAlbum(folders.get(position));
			}
		});
	}

	private void showAlbum(File folder) {
		showingAlbum = true;
		setContentView(R.layout.activity_image_browser_items);
		initBack();
		((TextView) findViewById(R.id.titleText)).setText(folder.getName());
		// Final so the click listener below can read it.
		final List<File> images = albums.get(folder);
		GridView grid = (GridView) findViewById(R.id.child_grid);
		grid.setAdapter(new GridAdapter(images, R.layout.imagebrowser_grid_child_item));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("image", images.get(position).getAbsolutePath());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private void initBack() {
		findViewById(R.id.backView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back from an album returns to the folder grid instead of leaving the activity.
		if (showingAlbum) {
			showFolders();
		} else {
			super.onBackPressed();
		}
	}

	/** Folders (cover, name, count) or pictures, by the item layout. */
	private class GridAdapter extends BaseAdapter {
		private List<File> files;
		private int layoutId;

		GridAdapter(List<File> files, int layoutId) {
			this.files = files;
			this.layoutId = layoutId;
		}

		public int getCount() {
			return files.size();
		}

		public Object getItem(int position) {
			return files.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Each grid uses one item layout, so a recycled view always matches layoutId.
			View view = convertView != null ? convertView : getLayoutInflater().inflate(layoutId, parent, false);
			File file = files.get(position);
			if (layoutId == R.layout.imagebrowser_grid_group_item) {
				List<File> images = albums.get(file);
				((TextView) view.findViewById(R.id.group_title)).setText(file.getName());
				((TextView) view.findViewById(R.id.group_count)).setText("(" + images.size() + ")");
				// The first picture is the cover; the list is never empty, because scan only
				// creates it when adding a file.
				loadThumb((ImageView) view.findViewById(R.id.group_image), images.get(0));
			} else {
				loadThumb((ImageView) view.findViewById(R.id.child_image), file);
			}
			return view;
		}
	}

	/** Decodes a small copy of the picture off the UI thread into the view still showing it. */
	private void loadThumb(final ImageView view, final File file) {
		// The tag marks the file this view should now show, and the null image clears what a
		// reused view showed before.
		view.setTag(file);
		view.setImageBitmap(null);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This first pass reads only the size, without allocating pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), opts);
				// Shorter side over 200, at least 1: a 3000x4000 photo gives 15, and anything
				// under 400 on its shorter side gives 1 (full size).
				opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / 200);
				opts.inJustDecodeBounds = false;
				return BitmapFactory.decodeFile(file.getPath(), opts);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A view reused for another file while decoding has a new tag, so the stale bitmap
				// is not shown.
				if (file.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
