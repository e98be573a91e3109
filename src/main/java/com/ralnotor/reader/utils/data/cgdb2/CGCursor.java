/*
 * Moves a current position around the vertex tree held in a CGDB, where vertices are addressed by
 * consecutive integer ids and each records its parent_id. Sibling moves (goNext, goPrev,
 * goForward) load neighbouring ids and accept them only while parent_id matches; child moves
 * search the ids after the current one, and goUp follows parent_id. Most moves load candidates
 * into the scratch vertex tmp and, on success, adopt it as vertex and allocate a fresh tmp, so the
 * next load cannot overwrite the adopted vertex. The String overloads translate the type name
 * through the database and then call the int versions.
 */
package com.ralnotor.reader.utils.data.cgdb2;

import java.util.ArrayList;
import java.util.Vector;

public class CGCursor
{
  private final CGDB database;
  /**
   * Current position; goUp() and the typed goToFirstChild rewrite this object in place, while the
   * other moves replace it, so a reference obtained from getVertex may change under its holder or
   * stop tracking the cursor.
   */
  private CGVertex vertex;

  // temporary for calculation
  private CGVertex tmp;
  

  /////////////////////////////////////////////////////////////////
  /// Constructor /////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////
  
  public CGCursor(CGDB database, int id)
  {
    this.database = database;
    vertex = new CGVertex();
    this.database.getVertex(vertex, id);
    tmp = new CGVertex();
  }

  
  public CGVertex getVertex()
  {
    return vertex;
  }

  /**
   * Gets the number of Siblings to the left
   **/
  public int getSiblingsLeft()
  {
    return vertex.successors_left;
  }

  /**
   * Goes up to the parent vertex
   **/
  public boolean goUp()
  {
    boolean success = false;
    // Id 0 has no parent to climb to, so the call returns false and the cursor stays where it is.
    if (vertex.id > 0)
    {
      database.getVertex(vertex, vertex.parent_id);
      success = true;
    }
    return success;
  }

  private boolean goUp(long vertex_type)
  {
    boolean success = false;
    // Climbing works on a copy so that a failed search leaves the current vertex untouched; the
    // nearest ancestor of the requested type wins.
    tmp = new CGVertex(database, vertex.id);
    while (tmp.id > 0)
    {
      database.getVertex(tmp, tmp.parent_id);
      if (tmp.vertex_type == vertex_type)
      {
        vertex = tmp;
        tmp = new CGVertex();
        success = true;
        break;
      }
    }
    return success;
  }

  private boolean goPrev(int vertex_type)
  {
    boolean success = false;
    if (vertex.id > 0)
    {
      database.getVertex(tmp, vertex.id - 1);
      // Scans backward while the type is at or above the target and the parent matches, stopping
      // at a lower type, another parent or id 0; e.g. with target 3 from id 10, siblings 9 and 8
      // of type 4 are skipped and sibling 7 of type 3 is taken.
      while (tmp.vertex_type >= vertex_type)
      {
        if (tmp.parent_id == vertex.parent_id && tmp.id > 0)
        {
          if (tmp.vertex_type == vertex_type)
          {
            vertex = tmp;
            tmp = new CGVertex();
            success = true;
            break;
          }
        }
        else
        {
          break;
        }
        database.getVertex(tmp, tmp.id - 1);
      }
    }
    return success;
  }

  public boolean goNext()
  {
    boolean success = false;
    if (vertex.id < database.getVertexCount() - 1)
    {
      database.getVertex(tmp, vertex.id + 1);
      // Only the next id is checked, so goNext fails at the last child of a parent even when more
      // vertices follow.
      if (tmp.parent_id == vertex.parent_id)
      {
        vertex = tmp;
        tmp = new CGVertex();
        success = true;
      }
    }
    return success;
  }
  

  private boolean goNext(long vertex_type)
  {
    boolean success = false;
    int vertexCount = database.getVertexCount();
    if (vertex.id < vertexCount - 1)
    {
      database.getVertex(tmp, vertex.id + 1);
      // Mirrors goPrev: scans forward while the type is at or below the target and the parent
      // matches, and also stops once getVertex reports false for the next id.
      while (tmp.vertex_type <= vertex_type)
      {
        if (tmp.parent_id == vertex.parent_id && tmp.id < vertexCount)
        {
          if (tmp.vertex_type == vertex_type)
          {
            vertex = tmp;
            tmp = new CGVertex();
            success = true;
            break;
          }
        }
        else
        {
          break;
        }
        if (!database.getVertex(tmp, tmp.id + 1))
        {
          break;
        }
      }
    }
    return success;
  }

  /**
   * Goes forward n vertices of the same vertex_type
   **/
  public boolean goForward(int n)
  {
    boolean success = false;
    // Moves by id arithmetic alone, so it succeeds only if the vertex n ids ahead has the same
    // parent and type; e.g. at id 20, goForward(3) loads id 23 and checks it against id 20.
    int new_id = vertex.id + n;
    if (new_id < database.getVertexCount())
    {
      database.getVertex(tmp, new_id);
      if (tmp.parent_id == vertex.parent_id && tmp.vertex_type == vertex.vertex_type)
      {
        vertex = tmp;
        tmp = new CGVertex();
        success = true;
      }
    }
    return success;
  }

  public boolean goToFirstChild()
  {
    boolean success = false;

    // Binary search over later ids for the first one whose parent_id is not below the current id,
    // treating parent_id as non-decreasing; e.g. at id 4 with ids 5..9 having parents 0,2,4,4,7,
    // mid goes 7, 5, 6 and the loop ends with mid 6.
    int first = vertex.id + 1;
    int last = database.getVertexCount() - 1;
    int mid = 0;
    while (first <= last)
    {
      mid = (first + last) / 2;
      database.getVertex(tmp, mid);
      if (tmp.parent_id < vertex.id)
      {
        first = mid + 1;
      }
      else
      {
        if (mid > 0)
        {
          last = mid - 1;
        }
        else
        {
          break;
        }
      }
    }
    boolean found = false;
    // The loop can end one id before the first child, so mid and then mid + 1 are checked for
    // parent_id equal to the current id; in the example above id 7 matches.
    database.getVertex(tmp, mid);
    if (tmp.parent_id != vertex.id)
    {
      if (mid < database.getVertexCount() - 1)
      {
        mid++;
        database.getVertex(tmp, mid);
        if (tmp.parent_id == vertex.id)
        {
          found = true;
        }
      }
    }
    else
    {
      found = true;
    }

    if (found)
    {
      vertex = tmp;
      tmp = new CGVertex();
      success = true;
    }

    return success;
  }

  private boolean goToFirstChild(int vertex_type)
  {
    int childId = database.getFirstChildId(vertex.id, vertex_type);
    boolean success = false;
    // Only a positive id counts as a child; the vertex object is then reloaded in place.
    if (childId > 0)
    {
      database.getVertex(vertex, childId);
      success = true;
    }
    return success;
  }

  private boolean goToNthChild(int n, int vertex_type)
  {
    boolean success = false;
    // goForward reuses tmp, so the starting vertex is kept separately
    CGVertex original = new CGVertex();
    database.getVertex(original, vertex.id);
    if (goToFirstChild(vertex_type) && goForward(n))
    {
      success = true;
    }
    else
    {
      // On failure the cursor goes back to the starting vertex even if the first-child step had
      // already moved it.
      vertex = original;
    }
    tmp = new CGVertex();
    return success;
  }

  
  public boolean goToFirstChild(String vertex_type)
  {
    return goToFirstChild(database.getVertexTypeNum(vertex_type));
  }

  public boolean goToNthChild(int n, String vertex_type)
  {
    return goToNthChild(n, database.getVertexTypeNum(vertex_type));
  }

  public boolean goNext(String vertex_type)
  {
    return goNext(database.getVertexTypeNum(vertex_type));
  }

  public boolean goPrev(String vertex_type)
  {
    return goPrev(database.getVertexTypeNum(vertex_type));
  }

  public boolean goUp(String vertex_type)
  {
    return goUp(database.getVertexTypeNum(vertex_type));
  }

  private void getVertices(Vector<CGVertex> vertices, String vertex_type, int count)
  {
    database.getVertices(vertex.id, vertices, vertex_type, count);
  }
  
  private void getVertices(ArrayList<CGVertex> vertices, String vertex_type, int count)
  {
    database.getVertices(vertex.id, vertices, vertex_type, count);
  }
  
  public void getVertices(Vector<CGVertex> vertices, String vertex_type)
  {
    // Integer.MAX_VALUE is passed as the count, so the database call is not capped by the cursor.
    getVertices(vertices, vertex_type, Integer.MAX_VALUE);
  }

  public void getVertices(ArrayList<CGVertex> vertices, String vertex_type)
  {
    getVertices(vertices, vertex_type, Integer.MAX_VALUE);
  }

  public CGDB getDatabase()
  {
    return database;
  }
}
