/*
 * Parses the table at the start of a vertex's binary payload into CGImage entries, each spanning
 * from its own offset to the next entry's offset.
 */
package com.ralnotor.reader.utils.data.cgdb2;

import com.ralnotor.reader.utils.NumberArrays;

import java.util.ArrayList;

public class CGImages
{
  private final CGDB database;
  private final int id;
  private ArrayList<CGImage> images;
  private int n;

  public CGImages(CGDB db, int id)
  {
    this.database = db;
    this.id = id;
    init(db.getBinary(id));
  }

  private void init(byte[] data)
  {
    // The first byte holds the count; 11-byte records follow with depth, width and height at +0,
    // +2, +4, an unread byte at +6 and a four-byte offset at +7; e.g. record 1 starts at byte 12,
    // its offset at 19.
    n = NumberArrays.arrayToUInt(data, 0, 1);
    images = new ArrayList<CGImage>();
    CGImage previous = null;
    for (int i = 0; i < n; i++)
    {
      CGImage image = new CGImage(this.database, this.id);
      image.setColorDepth(NumberArrays.arrayToUInt(data, i * 11 + 1, 2));
      image.setWidth(NumberArrays.arrayToUInt(data, i * 11 + 1 + 2, 2));
      image.setHeight(NumberArrays.arrayToUInt(data, i * 11 + 1 + 4, 2));
      int offset = NumberArrays.arrayToInt(data, i * 11 + 1 + 7, 4);
      image.setStartingOffset(offset);
      if (previous != null)
      {
        previous.setEndingOffset(offset);
      }
      images.add(image);
      previous = image;
    }
    if (previous != null)
    {
      // The last image runs to the end of the payload.
      previous.setEndingOffset(data.length);
    }
  }

  public int getImagesNum()
  {
    return n;
  }

  public CGImage getImage(int index)
  {
    return images.get(index);
  }

}
