package app.widget.render

import android.graphics.Color

/**
 * ⚙️ إعدادات تأثير الزجاج
 */
data class GlassConfig(
        val cornerRadiusDp: Float,

        // تدرج لوني
        val topRightAlpha: Int = 110,
        val bottomLeftAlpha: Int = 5,

        // مؤثرات إضافية
        val enableGlow: Boolean = true,
        val enableReflection: Boolean = true,
        val enableBlur: Boolean = true,

        // شدة التأثيرات
        val glowIntensity: Float = 0.4f,
        val reflectionIntensity: Float = 0.4f,
        val blurIntensity: Float = 0.4f,

        // -------------------------------------------------------------
        // نوع وشكل الإطار الخارجي للزجاج
        // -------------------------------------------------------------
        val borderType: GlassBorderType = GlassBorderType.OUTER,

        // المسافة بين السطح الداخلي والحد الخارجي
        val borderOffsetDp: Float = 0.5f,

        // سُمك الحدود
        val maxStrokeWidthDp: Float = 1.2f,

        val borderSteps: Int = 800,

        // -------------------------------------------------------------
        // سُمك الحدود حسب الجهة
        // -------------------------------------------------------------
        val topRightThickness: Float = 0.80f, // أعلى يمين
        val topLeftThickness: Float = 0.0f, // أعلى يسار
        val bottomRightThickness: Float = 0.0f, // أسفل يمين
        val bottomLeftThickness: Float = 0.80f, // أسفل يسار

        // -------------------------------------------------------------
        // التحويلات الداخلية
        // -------------------------------------------------------------

        // مضاعف سُمك الخطوط الخارجية
        val outerStrokeMultiplier: Float = 0.60f,

        // مضاعف سُمك الخطوط الداخلية بالنسبة للخارجي
        val innerStrokeMultiplier: Float = 0.50f,

        // مضاعف شفافية الخطوط الخارجية
        val outerAlphaMultiplier: Float = 0.60f,

        // مضاعف شفافية الخطوط الداخلية
        val innerAlphaMultiplier: Float = 0.90f,

        // مضاعف سُمك خط المنتصف بالنسبة للخارجي
        val centerStrokeMultiplier: Float = 1.2f,

        // مضاعف شفافية خط المنتصف
        val centerAlphaMultiplier: Float = 0.80f,

        // الشفافية العامة
        val glassAlpha: Float = 0.85f,

        // لون الزجاج
        val tintColor: Int = Color.argb(15, 180, 200, 255)
)
