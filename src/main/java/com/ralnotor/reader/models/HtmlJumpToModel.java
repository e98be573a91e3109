/*
 * Produces a transparent HTML body that lists the current page anchors as jump links. Each link's
 * href is the anchor id, and its click handler passes the Base64-encoded description to
 * window.stats.save. Anchors without a description are skipped, and a null anchor list gives an
 * empty body.
 */
package com.ralnotor.reader.models;

import com.urbanairship.util.Base64;
import com.ralnotor.reader.ui.components.Manager;

import java.util.Vector;

public class HtmlJumpToModel extends HtmlModel {

	@Override
	protected String generateHTML() {
		String html = "<body style='background-color: transparent'>";
        Vector<AnchorTableModel.Anchor> anchors =  Manager.getInstance().getHtmlAnchors();
        if(anchors != null){
        	for (AnchorTableModel.Anchor anchor : anchors) {
        		if(anchor.desc != null){
                html += "<div class=\"field_head jumpto\"><a href='"+anchor.id+"' onclick='window.stats.save(\""+ Base64.encodeBytes(anchor.desc.getBytes()) +"\")'>"+anchor.desc+"</a></div>";
        		}
        	}
        }
        html += "</body>";
        return html;
	}

}
