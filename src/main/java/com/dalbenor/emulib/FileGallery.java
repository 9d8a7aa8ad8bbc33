/*
 * Shows the files of one folder as a tilted carousel of cover images and returns the picked file
 * to the caller. onCreate takes the folder from a VIEW intent and keeps only regular files that
 * have a ".png" or ".box" image resolved through EMULib. GalleryView tilts and shrinks each image
 * by its distance from the center, ImageAdapter loads the images, and the selection listener fills
 * the text and label views from the selected path. Gamepad, iCade, Wiimote and MOGA input is
 * mapped onto ENTER or BACK key events, so the focused gallery and the activity's default handling
 * do the navigation.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileGallery extends Activity implements ControllerListener
{
	private EMULib lib;
	/**
	 * Read from the "hasWoS" manifest meta-data flag; when false, onCreateOptionsMenu hides the
	 * WoS item.
	 */
	private boolean hasWos;
	/**
	 * Set only from the data path of an ACTION_VIEW intent, otherwise left null.
	 */
	private String folderPath;
	
	private FrameLayout rootLayout;
	private GalleryView gallery;
	private ImageAdapter adapter;
	private boolean showRealNames;
	private boolean showBAFirst;
	private boolean cfgIcade;
	private boolean cfgWmote;
	/**
	 * Files modified after this stored time get the NEW label; with no stored value it defaults to
	 * the current time, so no file older than now is marked.
	 */
	private long lastTime;
	
	private Controller controller;
	/**
	 * Set true on the first connection and never cleared, so connection toasts stay silent until a
	 * controller has connected once.
	 */
	private boolean mogaConnected;
	
	/**
	 * Coverflow gallery: each child is rotated about the Y axis and pushed back in depth according
	 * to how far its center is from the gallery's center.
	 */
	public class GalleryView extends Gallery 
	{
		private Camera camera = new Camera();
		private int maxAngle = 60;
		/**
		 * Camera depth for the centered image; tilted images add up to 1.75 per degree to it, so
		 * they end up farther away and look smaller.
		 */
		private int maxZoom = -400;
		private int centerX;
		private int imageFullWidth;
	 
		public GalleryView(Context context)
		{
			super(context);
			// Without this, Gallery never calls getChildStaticTransformation.
			this.setStaticTransformationsEnabled(true);
		}
	 
		@Override
		protected boolean getChildStaticTransformation(View child, Transformation t)
		{
			int childCenter = child.getLeft() + child.getWidth() / 2;
			int transformAngle;
			
			t.clear();
			t.setTransformationType(Transformation.TYPE_MATRIX);
			
			if (childCenter == centerX)
				transformAngle = 0;
			else
			{
				// Angle scales linearly with offset from center, reaching maxAngle half a width
				// away: with imageFullWidth 1000, centerX 500 and childCenter 250, the angle is
				// 250*2/1000*60 = 30 degrees, and anything beyond is clamped to 60.
				transformAngle = (int)((centerX - childCenter) * 2.0f / imageFullWidth * maxAngle);
				if (Math.abs(transformAngle) > maxAngle)
					transformAngle = transformAngle < 0 ? -maxAngle : maxAngle;
			}
	
			camera.save();
			Matrix imageMatrix = t.getMatrix();;
			
			// Uses the fixed 130x130 layout size set in getView as the rotation pivot, not the
			// measured size.
			int imageHeight =  child.getLayoutParams().height;
			int imageWidth = child.getLayoutParams().width;
			int rotationAngle = Math.abs(transformAngle);
	 
			// Example: a 30 degree tilt gives z = -400 + 52.5 = -347.5, while the centered image
			// stays at -400.
			camera.translate(0.0f, 0.0f, maxZoom + (rotationAngle * 1.75f));
			camera.rotateY(transformAngle);
			camera.getMatrix(imageMatrix);
			// Moving the image center to the origin before rotating, and back afterwards, makes it
			// turn about its middle instead of its top-left corner.
			imageMatrix.preTranslate(-(imageWidth/2), -(imageHeight/2));
			imageMatrix.postTranslate(imageWidth/2, imageHeight/2);
	 
			// Restoring keeps this child's translation and rotation from accumulating into the
			// next child's transform.
			camera.restore();
			return true;
		}
	 
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			
			// Center and width are cached here because getChildStaticTransformation runs for every
			// child on each layout pass.
			imageFullWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			
			centerX = getPaddingLeft() + imageFullWidth/2;
		}
	}
	
	public class ImageAdapter extends BaseAdapter
	{
		private ArrayList<String> items;
		private Context context;
	
		public ImageAdapter(Context c, ArrayList<String> paths)
		{
			context = c;
			items = paths;
		}
	
		public int getCount()
		{
			return items.size();
		}
	
		public String getItem(int position)
		{
			return items.get(position);
		}
	
		public long getItemId(int position)
		{
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ImageView imageView;
			
			if (convertView == null)
			{
				convertView = imageView = new ImageView(context);
				// Every cell is fixed at 130x130 pixels; the image is scaled down to fit inside it
				// without cropping.
				convertView.setLayoutParams(new Gallery.LayoutParams(130, 130));
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			else
				imageView = (ImageView)convertView;
			
			// showBAFirst decides whether the ".box" or the ".png" image is tried first; the other
			// one is used when the first is absent.
			File boxArt = !showBAFirst?lib.resolveStorageFile(items.get(position)+".png"):lib.resolveStorageFile(items.get(position)+".box");
			if (!boxArt.exists())
				boxArt = !showBAFirst?lib.resolveStorageFile(items.get(position)+".box"):lib.resolveStorageFile(items.get(position)+".png");
			imageView.setImageBitmap(BitmapFactory.decodeFile(boxArt.getAbsolutePath()));
			((BitmapDrawable)imageView.getDrawable()).setAntiAlias(true);
			return convertView;
		}
	}
	
	private String describeFile(String path)
	{
		File f = new File(path);
		String description;
		
		if (f.isDirectory())
			description = "Folder";
		else
		{
			long size = f.length();
			// Sizes from 1 MB up show in MB, 1024 bytes or less in plain bytes, and the rest in
			// kB: 1536 bytes gives "1.50kB", 1024 gives "1024 bytes".
			if (size >= 1<<20)
				description = String.format("%.2f", size/1024./1024.) + "MB";
			else if (size <= 1024)
				description = String.format("%d", size) + " bytes";
			else
				description = String.format("%.2f", size/1024.) + "kB";
			// The modification date is appended in the default locale's date format.
			description += " (" + java.text.DateFormat.getDateInstance().format(new Date(f.lastModified())) + ")";
		}
		
		return description;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		lib = new EMULib(this);
		// Any exit other than an item click, including the empty-folder case below, reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		controller = Controller.getInstance(this);
		mogaConnected = false;
		
		controller.init();
		// The Handler is created on the UI thread here, so controller callbacks run there and may
		// touch views.
		controller.setListener(this, new Handler());		

		Intent i = getIntent();		
		folderPath = null;
		
		if (i.getAction().equals(Intent.ACTION_VIEW))
			folderPath = i.getData().getPath();
		
		SharedPreferences pref = lib.getPreferences();
		
		lastTime = pref.getLong("LastTime", System.currentTimeMillis());
		showRealNames = pref.getBoolean("ShowRealNames", true);
		showBAFirst = pref.getBoolean("ShowBAFirst", false);
		cfgIcade = pref.getBoolean("CfgICADE", false);
		cfgWmote = pref.getBoolean("CfgWMOTE", false);
		
		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			pm.getPackageInfo(getPackageName(), 0);
			// If the meta-data bundle is absent or the lookup throws, the catch leaves hasWos
			// false.
			hasWos = ai.metaData.getBoolean("hasWoS");
		} catch (Exception e) {
			hasWos = false;
		}

		// The Up arrow exists only from Honeycomb onward; onOptionsItemSelected handles it with
		// the same version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (lib.isTelevision())
			EMULib.setWindowPadding(this, pref.getBoolean("AddOverscan", true));
		
		setTitle(folderPath);
				
		final ArrayList<String> files = new ArrayList<String>();
		File folder = new File(folderPath);
		
		try {
			// A null listing or a failing filter ends the loop in the catch and shows a toast;
			// files found before the failure are kept.
			for (File f : folder.listFiles(new FCFactory.FCFilter()))
			{
				if (!f.isFile())
					continue;
				
				String path = f.getAbsolutePath();
				if (lib.resolveStorageFile(path + ".png").exists() || lib.resolveStorageFile(path + ".box").exists())
					files.add(path);
			}
		} catch (Exception ex) {
			Toast.makeText(this, "Android denied listing " + folder.getName() + ": " + ex.toString(), Toast.LENGTH_SHORT).show();
		}
		
		if (files.isEmpty())
		{
			// Nothing to show, so the activity closes at once with the canceled result set above.
			finish();
			return;
		}		
		
		rootLayout = (FrameLayout)android.widget.FrameLayout.inflate(this, R.layout.gallery, null);
		
		gallery = new GalleryView(this);

		adapter = new ImageAdapter(this, files);
	
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				String path = adapter.getItem(pos);
				
				Uri uri = Uri.parse("content:///" + Uri.encode(path));
				Intent result = new Intent(Intent.ACTION_VIEW, uri);
				
				setResult(RESULT_OK, result);
				finish();
			}
		});
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
			{
				TextView text1 = (TextView)rootLayout.findViewById(R.id.TextView01);
				TextView text2 = (TextView)rootLayout.findViewById(R.id.TextView02);
				TextView text3 = (TextView)rootLayout.findViewById(R.id.TextView03);

				String path = adapter.getItem(pos);
				
				// Falls back to the last path segment when real names are off or no name is known:
				// "/roms/game.nes" shows "game.nes".
				String realName = showRealNames ? FileInfo.lookupName(getApplicationContext(), FileInfo.getId(path)) : null;
				text1.setText(realName != null ? realName : path.replaceAll("^.*/", ""));
				text2.setText((new FileInfo(path)).toString());
				text3.setText(describeFile(path));
				
				// Drops only the last extension ("/roms/game.nes" becomes "/roms/game"); the label
				// files are looked up beside it, except ".mid", which is appended to the full
				// path, and resource 0 clears a label.
				String pathWithoutExt = path.replaceFirst("\\.[^\\.]*$", "");
				((ImageView)rootLayout.findViewById(R.id.ImageSAV)).setImageResource(new File(pathWithoutExt + ".sav").exists() ? R.drawable.label_sav : 0);
				((ImageView)rootLayout.findViewById(R.id.ImageCHT)).setImageResource(new File(pathWithoutExt + ".cht").exists() ? R.drawable.label_cht : 0);
				((ImageView)rootLayout.findViewById(R.id.ImageIPS)).setImageResource(new File(pathWithoutExt + ".ips").exists() ? R.drawable.label_ips : 0);
				((ImageView)rootLayout.findViewById(R.id.ImageNEW)).setImageResource(new File(path).lastModified() > lastTime ? R.drawable.label_new : 0);
				((ImageView)rootLayout.findViewById(R.id.ImageMID)).setImageResource(new File(path + ".mid").exists() ? R.drawable.label_mid : 0);
				((ImageView)rootLayout.findViewById(R.id.ImageVBA)).setImageResource(new File(pathWithoutExt + ".vba").exists() ? R.drawable.label_vba : 0);
				((ImageView)rootLayout.findViewById(R.id.ImagePAL)).setImageResource(new File(pathWithoutExt + ".pal").exists() ? R.drawable.label_pal : 0);
			}
			
			public void onNothingSelected(AdapterView<?> parent)
			{
				TextView text1 = (TextView)rootLayout.findViewById(R.id.TextView01);
				TextView text2 = (TextView)rootLayout.findViewById(R.id.TextView02);
				TextView text3 = (TextView)rootLayout.findViewById(R.id.TextView03);

				
				text1.setText(lib.getAppName());
				text2.setText(null);
				// Shows the total, for example "12 titles", when nothing is selected.
				text3.setText(files.size() + " titles");
				((ImageView)rootLayout.findViewById(R.id.ImageSAV)).setImageResource(0);
				((ImageView)rootLayout.findViewById(R.id.ImageCHT)).setImageResource(0);
				((ImageView)rootLayout.findViewById(R.id.ImageIPS)).setImageResource(0);
				((ImageView)rootLayout.findViewById(R.id.ImageNEW)).setImageResource(0);
				((ImageView)rootLayout.findViewById(R.id.ImageMID)).setImageResource(0);
				((ImageView)rootLayout.findViewById(R.id.ImageVBA)).setImageResource(0);
				((ImageView)rootLayout.findViewById(R.id.ImagePAL)).setImageResource(0);				
			}
		});

		gallery.setAdapter(adapter);
		gallery.setSpacing(75);
		// Starts on the middle title: 5 files select index 2.
		gallery.setSelection(files.size()/2, true);
		gallery.setAnimationDuration(1000);
		gallery.setFocusableInTouchMode(true);
		gallery.setFocusable(true);

		// Index 0 puts the gallery beneath the text and label views from the inflated layout.
		rootLayout.addView(gallery, 0);
		setContentView(rootLayout);
		gallery.requestFocus();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gallery_menu, menu);
        if (!hasWos)
        	menu.findItem(R.id.WoS).setVisible(false);
        return true;
    }

	@Override protected void onDestroy()
	{
		// Releases the MOGA controller set up in onCreate.
		if (controller != null)
			controller.exit();
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (cfgIcade) 
		{
			// A null translation means the key is swallowed; a changed code is redispatched, which
			// comes back through this method with the new code.
			event = InputHandler.translateICade(event);
			if (event == null)
				return true;
			if (event.getKeyCode() != keyCode) 
			{
				dispatchKeyEvent(event);
				return true;
			}
		}
		
		if (cfgWmote)
		{
			event = InputHandler.translateWiimote(event);
			if (event.getKeyCode() != keyCode) 
			{
				dispatchKeyEvent(event);
				return true;
			}
		}

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Confirm buttons become ENTER, which the focused gallery handles.
				event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER);
				dispatchKeyEvent(event);
				return true;

			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_L2:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_FORWARD_DEL:
				// Cancel buttons become BACK, which falls to the default handling and closes the
				// activity with RESULT_CANCELED.
				event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(event);
				return true;

			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Mirrors onKeyDown so that each translated press produces a matching down and up event.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (cfgIcade) 
		{
			event = InputHandler.translateICade(event);
			if (event == null)
				return true;
			if (event.getKeyCode() != keyCode) 
			{
				dispatchKeyEvent(event);
				return true;
			}
		}
		
		if (cfgWmote)
		{
			event = InputHandler.translateWiimote(event);
			if (event.getKeyCode() != keyCode) 
			{
				dispatchKeyEvent(event);
				return true;
			}
		}

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER);
				dispatchKeyEvent(event);
				return true;

			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_BUTTON_L1:
			case KeyEvent.KEYCODE_BUTTON_L2:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_Y:
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_FORWARD_DEL:
				event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK);
				dispatchKeyEvent(event);
				return true;

			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent cEvent)
	{
		// MOGA keys are rebuilt as platform KeyEvents and go through the same onKeyDown and
		// onKeyUp mapping.
		dispatchKeyEvent(new KeyEvent(cEvent.getAction(), cEvent.getKeyCode()));
	}
	
	@Override
	public void onMotionEvent(MotionEvent motionEvent)
	{
	}

	@Override
	public void onStateEvent(StateEvent cEvent)
	{
		// Only connection changes are reported; once a controller has connected, later disconnects
		// also show a toast.
		if (cEvent.getState() == StateEvent.STATE_CONNECTION)
		{
			if (cEvent.getAction() == StateEvent.ACTION_CONNECTED)
				mogaConnected = true;
				
			if (mogaConnected)
				Toast.makeText(this, getString(cEvent.getAction() == StateEvent.ACTION_CONNECTED?R.string.MogaON:R.string.MogaOFF), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && id == android.R.id.home)
		{
			finish();
			return true;
		}
		
		if (id == R.id.Help)
		{
			lib.openFaq();
			return true;
	    }

		if (id == R.id.Tell)
		{
			lib.logEvent("AppShare");
			lib.shareGameScreenshot(null, null, null);
			return true;
	    }
		
		if (id == R.id.WoS)
		{
			try {
				// The class is loaded by name; if loading or starting it fails, nothing happens,
				// but the item still counts as handled.
				Class<?> cls = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
				startActivity(new Intent(Intent.ACTION_MAIN, null, getBaseContext(), cls));
				lib.logEvent("WoS");
			} catch (Exception ex) {
			}
			
			return true;
	    }
		
        // Unrecognised items return false so other handlers can process them.
        return false;
	}

	@Override
	protected void onPause()
	{
		if (controller != null)
			controller.onPause();
		
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (controller != null)
			controller.onResume();
	}
}
