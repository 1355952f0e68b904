/*
 * Renders a label followed by an "x" and the digits 0 to 9 into one horizontal strip bitmap, saves
 * it to imgPath, and returns an STScoreEffectParam. That param records the image size, label width
 * and cell width so each glyph can be located in the strip. The glyphs after the label share one
 * cell width. Empty text, any exception or an out-of-memory error yields null.
 */
package com.lorrenia.stvideosdk.core.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.lorrenia.stvideosdk.core.param.STScoreEffectParam;

import java.io.File;

public class SMScoreUtil {
    public static STScoreEffectParam getPerfectOrGreatBitmap(int type, String text, String imgPath) {
        return getPerfectOrGreatBitmap(type, text, DEFAULT_TEXT_COLOR, imgPath);
    }

    public static final int DEFAULT_TEXT_COLOR = 0xFFFFDE07;

    public static STScoreEffectParam getPerfectOrGreatBitmap(int type, String text, int color, String imgPath) {
        if(TextUtils.isEmpty(text)) {
            return null;
        }

        STScoreEffectParam param = null;
        try {
            TextPaint paint = new TextPaint();
            paint.setTextSize(32);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setColor(color);

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            int textHeight = Math.round((fontMetrics.bottom - fontMetrics.top) + 0.5f);
            int textWidth = Math.round(paint.measureText(text) + 0.5f);

            int xWidth = Math.round(paint.measureText("x") + 0.5f);

            // Cell width starts at half the text height and grows to the widest digit plus 2
            // pixels and to the width of "x", so every glyph fits one equal cell.
            int numItemWidth = textHeight/2;
            String[] numItem = new String[]{
                    "0","1","2","3","4","5","6","7","8","9"
            };
            for(int i=0;i<numItem.length;i++) {
                String item = numItem[i];
                int width = Math.round(paint.measureText(item) + 0.5f) + 2;
                if(width > numItemWidth) {
                    numItemWidth = width;
                }
            }
            if(xWidth > numItemWidth) {
                numItemWidth = xWidth;
            }

            // Width is the label plus eleven cells, one for "x" and ten for digits, so a 100-pixel
            // label with 20-pixel cells gives 320. Text is drawn on a baseline at textHeight + 5
            // within an image textHeight + 10 high.
            Bitmap image = Bitmap.createBitmap(textWidth+numItemWidth+numItemWidth*numItem.length, textHeight+10, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);

            image.eraseColor(0);
            canvas.drawText(text, 0, textHeight + 5, paint);
            canvas.drawText("x", Math.abs(numItemWidth-xWidth)/2 + textWidth, textHeight + 5, paint);
            for(int i=0;i<numItem.length;i++) {
                String item = numItem[i];
                // Digit i is centered in cell i + 1 after the label, because cell 0 holds the "x".
                float x = numItemWidth*i + numItemWidth + textWidth + (numItemWidth-paint.measureText(item))/2f;
                canvas.drawText(item, x, textHeight + 5, paint);
            }
            // A path ending in png, in any letter case, is saved as PNG and any other path as
            // JPEG, both at quality 100.
            BitmapUtils.saveBitmapToFile(image, imgPath.toLowerCase().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, new File(imgPath));

            param = new STScoreEffectParam();
            param.type = type;
            param.imgPath = imgPath;
            param.imageWidth = image.getWidth();
            param.imageHeight = image.getHeight();
            param.textWidth = textWidth;
            param.numItemWidth = numItemWidth;
        }catch (Exception e) {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
            System.gc();
        }
        return param;
    }
}
