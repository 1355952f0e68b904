/*
 * Describes one grid cell as a layout rectangle plus two path strings.
 */
package com.lorrenia.stvideosdk.core.common;

public class VideoMultiGrid {
  public static class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    private float normalizeX;
    private float normalizeY;
    private float normalizeWidth;
    private float normalizeHeight;

    public Rect(float normalizeX, float normalizeY, float normalizeWidth, float normalizeHeight) {
      this.normalizeX = normalizeX;
      this.normalizeY = normalizeY;
      this.normalizeWidth = normalizeWidth;
      this.normalizeHeight = normalizeHeight;
    }

    /**
     * Converts the stored fractions to pixels for a w by h view, truncating toward zero; for
     * example, normalizeX 0.5 with w 1080 gives x 540. x, y, width and height stay 0 until this is
     * called.
     */
    public void setViewRect(int w, int h) {
      this.x = (int) (normalizeX * w);
      this.y = (int) (normalizeY * h);
      this.width = (int) (normalizeWidth * w);
      this.height = (int) (normalizeHeight * h);
    }
  }

  public Rect viewRect;

  public String jsonPath;
  public String path;
}
