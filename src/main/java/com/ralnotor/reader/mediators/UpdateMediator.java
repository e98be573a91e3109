package com.ralnotor.reader.mediators;

import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;

import java.util.Hashtable;

/**
 * Handles the "check_for_updates" link: without a parameter it checks for a content update and
 * tells the user the result; with parameter 1 ("update now") it runs the update.
 */
public class UpdateMediator extends Mediator {

	private final Manager manager;

	private final Hashtable<String, Integer> linksMap;

	public UpdateMediator(Manager manager, Hashtable<String, Integer> linksMap) {
		this.manager = manager;
		this.linksMap = linksMap;
	}

	@Override
	public void init() {
	}

	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) {
		// linksMap must hold "check_for_updates". Other links return false and are left to other
		// mediators.
		if (link.getId() != linksMap.get("check_for_updates").intValue()) {
			return false;
		}
		Integer param = link.getIntegerAt(0);
		// Only a first parameter of exactly 1 runs the update. Any other value, or none, only
		// checks for one.
		if (param != null && param.intValue() == 1) {
			// The update blocks and shows its own dialogs, so it runs off the UI thread.
			new Thread(new Runnable() {
				public void run() {
					CDS.getInstance().update(true);
				}
			}).start();
		} else {
			manager.getContext().checkOptionalUpdate(false);
		}
		// No view is shown for this link.
		jumpState.exclusive = true;
		return true;
	}

	@Override
	public void contextReset() {
	}
}
