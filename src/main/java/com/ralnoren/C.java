/*
 * Constants for the wallpaper engine's frame timing and slider type codes.
 */
package com.ralnoren;

public class C {
	/**
	 * 切换下一帧或Slider的延时等待个数
	 */
	public static final long DELAY   = 200;

	/**
	 * Redraws per second: drawFrame waits 1000 / 50 = 20 ms between draws.
	 */
	public static final long FPS  = 50;

	/**
	 * 渐入渐出
	 */
	public static final int FADE_SLIDER   = 1;

	/**
	 * 纵向移动
	 */
	public static final int MOVEY_SLIDER  = 2;

	/**
	 * 图片旋转渐入渐出
	 */
	public static final int ROTATE_SLIDER  = 3;

}
