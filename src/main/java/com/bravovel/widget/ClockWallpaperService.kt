package com.bravovel.widget

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.widget.render.ClockWallpaperEngine

/**
 * The live wallpaper that the "setWallpaper" channel call offers: a clock with the Hijri and
 * Gregorian dates, drawn by ClockWallpaperEngine every second while the wallpaper is visible.
 */
class ClockWallpaperService : WallpaperService() {
    override fun onCreateEngine(): Engine = ClockEngine()

    private inner class ClockEngine : Engine() {
        private var clock: ClockWallpaperEngine? = null

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            clock = ClockWallpaperEngine(this@ClockWallpaperService, holder)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            if (isVisible) clock?.start()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) clock?.start() else clock?.stop()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            clock?.stop()
            clock = null
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            clock?.stop()
            super.onDestroy()
        }
    }
}
