/*
 * Holds one vertex loaded from a CGDB: its id, parent, type codes and an int value read according
 * to the value type, as a string index for "string" and as another vertex id in getReferenced. The
 * type codes are turned into names through the database, and toString and getLink rely on those
 * names to choose how value is read.
 */
package com.ralnotor.reader.utils.data.cgdb2;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.objects.JumpLink;

import java.lang.ref.WeakReference;

public class CGVertex
{
  public int id;
  int ixuid;
  public int parent_id;
  public int successors_left;
  int vertex_type;
  int value_type;
  public int value;
  public int unique_id;

  protected CGDB database;

  /**
   * Weakly held so the looked-up text can be reclaimed; toString loads it again once it has been
   * cleared.
   */
  protected WeakReference<String> stringValue;
  
  public String getVertexType()
  {
    return database.getVertexType(vertex_type);
  }

  public String getValueType()
  {
    return database.getValueType(value_type);
  }

  public CGVertex()
  {
  }

  public CGVertex(CGDB database, int id)
  {
    this.database = database;
    this.database.getVertex(this, id);
  }

  public String toString()
  {
    String string = stringValue != null ? stringValue.get() : null;
    if (string == null)
    {
      String valueType = database.getValueType(value_type);
      if (valueType.equals("string"))
      {
        string = database.getString(value);
        stringValue = new WeakReference<String>(string);
      }
      else if (valueType.equals("none"))
      {
        string = "";
      }
      else
      {
        // Other value types have no text form, so the id is printed instead.
        string = "Vertex(ID: " + id + ")";
      }
    }
    return string;
  }

  public boolean equals(Object obj)
  {
    boolean result = super.equals(obj);
    if (!result)
    {
      if (obj instanceof CGVertex)
      {
        CGVertex vertex = (CGVertex) obj;
        // Distinct objects count as equal when their ids match, even if they were loaded
        // separately.
        result = vertex.id == this.id;
      }
      else
      {
        result = false;
      }
    }
    return result;
  }

  public CGVertex getReferenced()
  {
    return new CGVertex(database, value);
  }

  /**
   * Returns an URL (JumpLink) for a link
   **/
  public JumpLink getLink()
  {
    // Only link vertices give a result: a reference becomes a JumpLink to the target id, a string
    // is passed to the HTML controller, and anything else returns null.
    if (getVertexType().equals("link"))
    {
      if (getValueType().equals("reference"))
      {
        JumpLink link = new JumpLink(database);
        link.setId(getReferenced().id);
        return link;
      }
      else if (getValueType().equals("string"))
      {
        String value = toString();
        return HTMLMediator.HTMLController.getLink(value);
      }
    }
    return null;
  }
}
