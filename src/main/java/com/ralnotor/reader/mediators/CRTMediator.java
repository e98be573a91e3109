/*
 * Shows table-based nodes as HTML in a lazily created web view. lowLevelJump first filters links
 * through checkLink, then reuses cached HTML for the node id or builds it from a model of the
 * enclosing "table" vertex. Models are cached per table vertex through weak references, so a
 * collected model is rebuilt on demand. contextReset drops the view and its position, and the
 * getters recreate both on the next jump.
 */
package com.ralnotor.reader.mediators;

import android.webkit.WebView;

import com.ralnotor.reader.models.CRTModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.TableInfo;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;
import com.ralnotor.reader.views.RALNOTORWebView;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class CRTMediator extends Mediator
{
	public static final String HOME_LINK_COMPARE = "TC";
	private final Manager                             manager;
	/**
	 * Must contain HOME_LINK_COMPARE, because checkLink unboxes that entry without a null check.
	 */
	private final Hashtable<String, Integer>          linksMap;
	private final CGDB                                database;
	/**
	 * Keyed by table vertex id, so every node in one table shares one model while it stays
	 * reachable.
	 */
	private final Hashtable<Integer, WeakReference<CRTModel>> tableModels;
	private ViewPosition position;
	private WebView webView;
	/**
	 * Rendered HTML per node id; init does not clear it, so pages outlive the model cache.
	 */
	private final Hashtable<Integer,String> htmls;
	private CRTModel crtModel;

	public CRTMediator(Manager mngr, CGDB db, Hashtable<String, Integer> links)
	{
		manager = mngr;
		database = db;
		linksMap = links;
		htmls = new Hashtable<Integer,String>();
		tableModels = new Hashtable<Integer,WeakReference<CRTModel>>();
	}

	@Override
	public void init()
	{
		tableModels.clear();
		contextReset();
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState)
	{
		int id = link.getId();
		if(!checkLink(link))
		{
			return false;
		}
		jumpState.handled = true;
		CGCursor cursor = new CGCursor(database, id);
		// On a cache hit the cursor is never moved and no model is touched.
		String html = htmls.get(id);
		if(html == null)
		{

			// Moves the cursor to the enclosing vertex of type "table", whose id keys the model
			// cache.
			cursor.goUp("table");
			CGVertex vertex = cursor.getVertex();
			if(tableModels.get(vertex.id) == null)
			{
				crtModel = new CRTModel(database, vertex);
				WeakReference<CRTModel> reference = new WeakReference<CRTModel>(crtModel); 
				tableModels.put(vertex.id, reference);

			}
			else
			{
				WeakReference<CRTModel> reference = tableModels.get(vertex.id);
				crtModel = reference.get();
				// The weak reference was cleared by the garbage collector, so the model is rebuilt
				// and re-registered.
				if(crtModel == null)
				{
					crtModel = new CRTModel(database, vertex);
					WeakReference<CRTModel> reference1 = new WeakReference<CRTModel>(crtModel); 
					tableModels.put(vertex.id, reference1);
				}
			}
			html = crtModel.toHTML(id);
			htmls.put(id, html);
		}
		getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
		String title = new CGVertex(database, id).toString();
		manager.setHistoryName(title);
		manager.setView(getPosition());
		return true;
	}

	/**
	 * The home link id is accepted first, even if it is out of range. Other ids must lie in
	 * 1..vertexCount, must not carry a leading "node" string, and must be CRT table nodes that are
	 * either last in their table or carry the integer 1 as their first parameter.
	 */
	private boolean checkLink(JumpLink link)
	{
		int id = link.getId();
		if(id == linksMap.get(HOME_LINK_COMPARE).intValue()) return true;
		if(id <= 0 || id > database.getVertexCount()) return false;
		if(link.getParamCount()>0 && link.getStringAt(0)!=null && link.getStringAt(0).equals("node")) return false;
		if(TableInfo.getTableInfo().isCRTTable(database, id))
		{
			if(TableInfo.getTableInfo().isLastNodeInCRTTable(database, id)) return true;
			if(link.getParamCount()>0 && link.getIntegerAt(0)!=null && link.getIntegerAt(0) == 1) return true;
		}
		return false;
	}

	@Override
	public void postLowLevelJump()
	{

	}

	@Override
	public void contextReset()
	{
		position = null;
		webView = null;
	}
	/**
	 * Lazily created so that contextReset can drop it and the next jump builds one for the current
	 * context.
	 */
	private WebView getWebView() 
	{
		if(webView == null) {
			webView = new RALNOTORWebView(manager.getContext());
		}
		return webView;
	}
	private ViewPosition getPosition() 
	{
		if (position == null) 
		{
			position = new ViewPosition(getWebView(), ViewPosition.EXPAND);
		}
		return position;
	}
}
