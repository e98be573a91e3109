/*
 * Describes one bitmap inside the binary payload of a database vertex; CGImages sets its depth,
 * size and byte range, and getData fetches that range from the database on each call rather than
 * keeping the bytes.
 */
package com.ralnotor.reader.utils.data.cgdb2;

public class CGImage
{
  private final CGDB database;

  private int colorDepth;
  private int height;
  private int width;
  private int startingOffset;
  private int endingOffset;
  private final int id;

  /**
   * Constructor, sets database and id of the vertex containing CGBitmaps
   **/
  protected CGImage(CGDB db, int data_id)
  {
    this.database = db;
    this.id = data_id;
  }

  public int getColorDepth()
  {
    return colorDepth;
  }

  public int getHeight()
  {
    return height;
  }

  public int getWidth()
  {
    return width;
  }

  protected void setColorDepth(int colorDepth)
  {
    this.colorDepth = colorDepth;
  }

  protected void setHeight(int height)
  {
    this.height = height;
  }

  protected void setWidth(int width)
  {
    this.width = width;
  }

  protected void setEndingOffset(int endingOffset)
  {
    this.endingOffset = endingOffset;
  }

  protected void setStartingOffset(int startingOffset)
  {
    this.startingOffset = startingOffset;
  }

  /**
   * Get the raw data from this image
   **/
  public byte[] getData()
  {
    // The end offset is the next image's start, or the payload length for the last image, as set
    // by CGImages.
    return database.getBinaryPart(id, startingOffset, endingOffset);
  }

  public String toString()
  {
    return "CGBitmap [colors: " + colorDepth + ", " + "width:" + getWidth() + ", " + "height:" + getHeight() + ", " + "start:" + startingOffset + ", "
        + "end:" + endingOffset + "]";
  }
}
