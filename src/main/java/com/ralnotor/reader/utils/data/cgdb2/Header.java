/*
 * Reads a fixed-layout database header from a RandomAccessFile in one pass: a 32-byte name,
 * attribute and version numbers, three four-byte timestamps, several numeric ids and counters, and
 * four-byte type and creator codes. read must start at the header's first byte, since each field
 * is taken from the stream's current position in order, and reordering or dropping a call shifts
 * every later field. Timestamps count seconds from a 1904 base and are turned into java.util.Date
 * values.
 */
package com.ralnotor.reader.utils.data.cgdb2;

import com.ralnotor.reader.utils.io.RandomAccessFile;

import java.io.IOException;
import java.util.Date;

public class Header
{
  /**
   * Seconds between the 1904 base of the stored timestamps and the 1970 epoch that Date counts
   * from.
   */
  private static final long TIME_FROM_1904 = 2082844800;

  private String _name;

  private int _attributes;

  private int _version;

  private Date creationDate;

  private Date _modificationDate;

  private Date _lastBackupDate;

  private long _modificationNumber;

  private long _appInfoID;

  private long _sortInfoID;

  private String _type;

  private String _creator;

  private long _uniqueIDSeed;

  private long _recordList;

  private Date convertLongToDate(long _date)
  {
    // Shifts to the 1970 epoch, then scales seconds to the milliseconds Date expects; a stored
    // value equal to TIME_FROM_1904 gives new Date(0), and smaller values give times before the
    // epoch.
    return new Date((_date - TIME_FROM_1904) * 1000);
  }

  void read(RandomAccessFile _stream) throws IOException
  {
    byte[] _buffer;
    _buffer = _stream.read(32);
    // All 32 bytes are decoded with the platform default charset, so any padding after the name
    // stays in _name.
    _name = new String(_buffer, 0, _buffer.length);
    _attributes = _stream.readUInt();
    _version = _stream.readUInt();
    creationDate = convertLongToDate(readDateLong(_stream));
    _modificationDate = convertLongToDate(readDateLong(_stream));
    _lastBackupDate = convertLongToDate(readDateLong(_stream));

    _modificationNumber = _stream.readULong();
    _appInfoID = _stream.readULong();
    _sortInfoID = _stream.readULong();

    _type = new String(_stream.read(4));
    _creator = new String(_stream.read(4));

    _uniqueIDSeed = _stream.readULong();
    _recordList = _stream.readULong();
  }

  private long readDateLong(RandomAccessFile _stream) throws IOException
  {
    long[] tab = new long[4];
    // Reads exactly four bytes and combines them as an unsigned big-endian number.
    byte[] tabDate = _stream.read(4);
    tab[0] = byteToNumber(tabDate[0]);
    tab[1] = byteToNumber(tabDate[1]);
    tab[2] = byteToNumber(tabDate[2]);
    tab[3] = byteToNumber(tabDate[3]);
    return byteToLong(tab);
  }

  private long byteToNumber(byte byt)
  {
    // Java bytes are signed, so -1 becomes 255 and -128 becomes 128, keeping each result in
    // 0..255.
    return (byt < 0) ? 256 + byt : byt;
  }

  private long byteToLong(long[] b)
  {
    long wynik;
    // b[0] is the most significant byte; bytes 0x00 0x00 0x01 0x02 give 256 + 2 = 258.
    wynik = b[3];
    wynik += b[2] * 256;
    wynik += b[1] * 256 * 256;
    wynik += b[0] * 256 * 256 * 256;
    return wynik;
  }

  public Date getCreationDate()
  {
    return creationDate;
  }

  public String toString()
  {
    StringBuilder value = new StringBuilder();
    value.append("name: ");
    value.append(_name);
    value.append("attributes: ");
    value.append(_attributes);
    value.append("version: ");
    value.append(_version);
    value.append("creationDate: ");
    value.append(creationDate);
    value.append("modificationDate: ");
    value.append(_modificationDate);
    value.append("lastBackupDate: ");
    value.append(_lastBackupDate);
    value.append("modificationNumber: ");
    value.append(_modificationNumber);
    value.append("appInfoID: ");
    value.append(_appInfoID);
    value.append("sortInfoID: ");
    value.append(_sortInfoID);
    value.append("type: ");
    value.append(_type);
    value.append("creator: ");
    value.append(_creator);
    value.append("uniqueIDSeed: ");
    value.append(_uniqueIDSeed);
    value.append("recordList: ");
    value.append(_recordList);
    return value.toString();
  }

}
