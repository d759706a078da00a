/*
 * Runs a live wallpaper that cycles through eight drawable images, cross-fading each into the
 * next. While visible, a Handler reposts drawFrame about every 20 ms. Each pass clears to black
 * and draws the static frame, which draws its queued next frame beneath itself and then advances
 * its own action list. Those actions fade in, hold, build the next Frame, fade out, and hand the
 * static frame over to that next Frame. imageFiles, frame and frameIndex are static, so the
 * service and every engine share them.
 */
package com.ralnoren;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class LiveWallpaperService extends WallpaperService {

	// 存放图片资源ID的List
	private static List<Integer> imageFiles = new ArrayList<Integer>();
	
	private static WallpaperEngine.Frame frame;
	
	private static int frameIndex = 0;

	/**
	 * 获取帧的图片
	 */
	public Bitmap getScaledBitmap(int index, int width, int height) {
		// An OutOfMemoryError or an index outside the list gives null, which getFrameSafe treats
		// as a failed image and skips.
		Bitmap bitmap = null;
		if (index >= 0 && index < imageFiles.size()) {
			int resid = imageFiles.get(index);
			try {
				bitmap = BitmapFactory.decodeResource(getResources(), resid);
			} catch (OutOfMemoryError e) {
				bitmap = null;
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	@Override
	public Engine onCreateEngine() {
		Log.i("SlideWallService", "onCreateEngine");
		return new WallpaperEngine(this);
	}
	
	@Override
	public void onDestroy() {
		// Recycles the shared frame's bitmap and its queued next frame's bitmap, then drops the
		// reference so a later draw builds a fresh Frame.
		if(frame != null) {
			frame.release(); 
			frame = null;
			Log.i("onDestroy", "release image !!");
		}
		super.onDestroy();
	}

	public class WallpaperEngine extends WallpaperService.Engine implements
			OnSharedPreferenceChangeListener {

		// 画笔
		private Paint mPaint = new Paint();

		// 动画handler
		private final Handler handler = new Handler();
		private boolean mVisible;

		SharedPreferences prefs;

		// 滚动偏移量
		private float xOffset = 0;
		private int screenCount = 0;

		// 屏幕宽，高
		private int screenWidth = 0;
		private int screenHeight = 0;
		
		private SliderFactory factory;

		public WallpaperEngine(Context context) {
			Log.i("SlideWallService", "WallpaperEngine");
			setTouchEventsEnabled(true);
			prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
			update();
			factory = new SliderFactory(C.FADE_SLIDER);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			Log.i("SlideWallService", "onCreate");

			// 初始化画笔
			mPaint.setColor(Color.WHITE);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(2);
			mPaint.setStrokeCap(Cap.ROUND);
			mPaint.setStyle(Style.STROKE);
		}

		/**
		 * Engine销毁时被调用
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			Log.i("SlideWallService", "onDestroy");
			// 移除动画
			handler.removeCallbacks(drawThread);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			this.xOffset = xOffset;
			if (xOffsetStep == 0.0f) {
				screenCount = 0;
			} else {
				// For example, a step of 0.25 gives 1 / 0.25 = 4; getOffsetX only checks whether
				// this is zero.
				screenCount = Math.round(1 / xOffsetStep);
			}

			Log.i("onOffsetsChanged", "xOffset = " + xOffset
					+ ", xOffsetStep = " + xOffsetStep + ", screenCount = "
					+ screenCount);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.screenWidth = width;
			this.screenHeight = height;
			Log.i("SlideWallService", "onSurfaceChanged");
		}

		/**
		 * 初始化完成时回调
		 */
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			Log.i("SlideWallService", "onSurfaceCreated");
			// 初始化图片列表
			createImageFiles();
		}

		public void createImageFiles() {
			if (imageFiles != null) {
				Log.i("createImageFiles", "clear");
				// Clearing keeps the list at eight entries, which are IDs counting up from
				// R.drawable.index0; without it, each call (surface creation, visibility, every
				// Delay) would add eight more.
				imageFiles.clear();
			}

			for (int i = 0; i < 8; i++) {
				imageFiles.add(R.drawable.index0 + i);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			Log.i("SlideWallService", "onSurfaceDestroyed");
			handler.removeCallbacks(drawThread);
		}

		/**
		 * 可见性改变时回调
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			mVisible = visible;
			Log.i("SlideWallService", "onVisibilityChanged");
			// Resets the hold length to C.DELAY draws; becoming visible posts a draw at once
			// instead of waiting for the loop.
			delay = C.DELAY;
			if (visible) {
				update();
				handler.post(drawThread);
			} else {
				handler.removeCallbacks(drawThread);
			}
		}

		/**
		 * 更新数据
		 */
		public void update() {
			createImageFiles();
		}

		private final Runnable drawThread = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};

		// 触摸事件
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
		}

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
		}

		/**
		 * 获取下一帧图片
		 * @return
		 */
		private Bitmap getFrame() {
			// frameIndex is static and only moves forward; with eight images it runs 0..7, then
			// wraps to 0.
			if (frameIndex >= imageFiles.size()) {
				frameIndex = 0;
			}
			return getScaledBitmap(frameIndex++, screenWidth, screenHeight);
		}
		
		/**
		 * 采用多次获取图片方式，避免加载图片时出错的部分产生的画面坏帧
		 * @return
		 */
		private Bitmap getFrameSafe() {
			Bitmap bitmap = null;
			// Each failed decode moves frameIndex on. After size attempts with no bitmap it returns
			// null, and drawFrame tries again on its next draw. An empty list returns null at once.
			for(int i = imageFiles.size(); i > 0; i--) {
				bitmap = getFrame();
				if(bitmap != null) {
					break;
				}
			}
			return bitmap;
		}

		// 切换下一张的延迟时
		private long delay;

		/**
		 * 执行画布绘制
		 */
		private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = holder.lockCanvas();
			try {
				if (canvas != null) {
					// 清屏为黑色
					canvas.drawColor(Color.BLACK);
					canvas.save();
					
					// 刷新备用帧 (a frame whose picture failed to decode is built again)
					if(frame == null || frame.image == null) {
						frame = new Frame(factory.createSlider());
					} else {
						// A running frame is kept and only gets a fresh slider, which Delay hands
						// to the next Frame it builds.
						frame.setSlider(factory.createSlider());
					}
					frame.draw(canvas);
					canvas.restore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
				// Drops any pending post, such as one from onVisibilityChanged, before the repost
				// below; an exception while drawing is printed and the canvas is still posted.
				handler.removeCallbacks(drawThread);
			}

			// 循环执行canvas绘制
			if (mVisible) {
				// Once invisible the loop stops until onVisibilityChanged posts again.
				handler.postDelayed(drawThread, 1000 / C.FPS);
			} 
		}

		/**
		 * 渐入渐出
		 */
		class FadeSlider extends Slider {
			public void init(Frame frame) {
				// The frame starts transparent, then runs these phases in order, one step per
				// draw.
				frame.alpha = 0;
				frame.action(new FadeIn(), new Delay(), new FadeOut(), new AllDone());
			}
		}

		class Action {
			boolean done;

			Action() {
				done = false;
			}

			void act(Frame frame) {
			}
		}

		class FadeIn extends Action {
			void act(Frame frame) {
				// Adds 32 per draw: 32, 64 ... 256 on the eighth draw, clamped to 255, which ends
				// the phase.
				frame.alpha += 0x20;
				if (frame.alpha > 255) {
					frame.alpha = 255;
					done = true;
				}
			}

		}

		class FadeOut extends Action {
			void act(Frame frame) {
				// From 255, the eighth draw gives -1, clamped to 0, so fading out also takes eight
				// draws.
				frame.alpha -= 0x20;
				if (frame.alpha < 0) {
					frame.alpha = 0;
					done = true;
				}
			}
		}
		
		class Delay extends Action {
			void act(Frame frame) {
				frame.count++;
				// With delay 200 this ends on the 201st draw, about four seconds. update here is
				// the engine's, which rebuilds imageFiles. The new next Frame then fades in
				// beneath this one while this one fades out.
				if(frame.count > delay) {
					frame.count = 0;
					done = true;
					update();
					frame.next = new Frame(frame.slider);
				}
			}
		}

		class AllDone extends Action {
			void act(Frame frame) {
				// Never sets done, but once the static frame points at next, this Frame is no
				// longer drawn.
				if (frame.image != null) {
					frame.image.recycle();
				}
				LiveWallpaperService.frame = frame.next;
			}
		}

		class Slider {
			public void init(Frame frame) {
			}
		}

		// 动画帧
		class Frame {
			// x, y坐标
			float x, y;
			float width, height;

			// 旋转角度
			float rotation;

			// 当前帧图片
			Bitmap image;
			float scale;
			
			// 图片的matrix矩阵
			Matrix matrix = new Matrix();
			// 渐变效果的支持
			Paint paint = new Paint();
			// 透明度
			int alpha = 255;
			
			List<Action> actions = new ArrayList<Action>();

			// 延时计数
			int count;
			
			/**
			 * Built by Delay. This frame draws it, which also steps it, so both fades advance on
			 * the same draws.
			 */
			Frame next;

			Slider slider;

			Frame(Slider slider) {
				this.slider = slider;
				this.image = getFrameSafe();
				if(image != null) {
					// Fits the image to screen height, keeping its aspect ratio: a 960-pixel-tall
					// image on a 1920-pixel screen gives scale 2. Without an image no slider runs,
					// and drawFrame rebuilds the frame on its next pass.
					scale = (float) screenHeight / image.getHeight();
					width = image.getWidth() * scale;
					height = image.getHeight() * scale;
					slider.init(this);
				}
			}
			
			void release() {
				if(image != null) {
					image.recycle();
				}
				if(next != null && next.image != null) {
					next.image.recycle();
				}
			}

			void setSlider(Slider slider) {
				this.slider = slider;
			}

			void action(Action... actions) {
				for (Action action : actions) {
					this.actions.add(action);
				}
			}

			void update() {
				for(Action action : actions) {
					if(!action.done) {
						// Only the first unfinished action runs per call, so the list advances one
						// phase per draw.
						action.act(this);
						break;
					}
				}
			}

			void draw(Canvas canvas) {
				if (image != null) {
					// Scales, shifts by x plus the horizontal offset, then rotates about the
					// canvas origin; the fade slider leaves x, y and rotation at 0.
					matrix.setScale(scale, scale);
					matrix.postTranslate(x + getOffsetX(), y);
					matrix.postRotate(rotation);
					paint.setAlpha(alpha);
					paint.setAntiAlias(true);
					
					// Drawn first, so it sits under this image and shows through as this one fades
					// out.
					if(next != null) {
						next.draw(canvas);
					}
					
					canvas.drawBitmap(image, matrix, paint);
					
					update();
				}
			}
			
			/**
			 * 获取图片横向偏移：图片比屏幕宽且有多个桌面时随滑动偏移，否则居中
			 * @return
			 */
			public float getOffsetX() {
				// With screenWidth 1080 and width 2160, xOffset 0 gives 0, 0.5 gives -540 and 1
				// gives -1080; a narrower 800-wide image gives (1080 - 800) / 2 = 140.
				if (width > screenWidth && screenCount != 0) {
					return (screenWidth - width) * xOffset;
				} else {
					return (screenWidth - width) / 2;
				}
			}
		}

		class SliderFactory {
			int sliderType;
			SliderFactory(int sliderType) {
				this.sliderType = sliderType;
			}
			
			 /**
			  * Returns null for any type code other than C.FADE_SLIDER.
			  */
			 Slider createSlider() {
				Slider slider = null;
				switch (sliderType) {
				case C.FADE_SLIDER:
					slider = new FadeSlider();
					break;
				}
				return slider;
			}
		}
	}
}
