/*
 * Holds one purchase request at a time and runs it through ShuttleLauncher. Callers store an item
 * index with setSelectedPay and then call startPay, which forwards to the singleton's processPay.
 * That method launches the item with its label and resource path, clears a stored SmsChannel entry
 * for items 6 to 9, and acts on the launch result. Each handled result resets the selection to -1.
 */
package unnamed;

import main.MainMIDlet;

public final class PayManager {
	public static PayManager instance;
	public static byte selectedPay;
	/**
	 * Parallel to payFilePaths: one index picks both the label and the resource path. Both have 11
	 * entries, so selectedPay must be between 0 and 10 or the lookups throw.
	 */
	public static final String[] itemNames;
	public static final String[] payFilePaths;
	
	static {
		PayManager.instance = new PayManager();
		// -1 means nothing is selected, and processPay returns at once.
		PayManager.selectedPay = -1;
		itemNames = new String[] { "\u4e0d\u9047\u654c", // index 0:
				"\u53cc\u500d\u91d1\u94b1", // index 1:
				"\u53cc\u500d\u7ecf\u9a8c", // index 2:
				"\u5957\u88c51", // index 3:
				"\u5957\u88c52", // index 4:
				"\u5957\u88c53", // index 5:
				"\u5151\u6362\u91d1\u5e01", // index 6:
				"\u8fde\u53472\u7ea7", // index 7:
				"\u590d\u6d3b", // index 8:
				"\u79d2\u6740", // index 9:
				"\u6fc0\u6d3b" // index 10:
		};
		payFilePaths = new String[] { "/pay/pay_no_fight.txt", // index 0
				"/pay/pay_double_money.txt", // index 1
				"/pay/pay_double_exp.txt", // index 2
				"/pay/pay_arm1.txt", // index 3
				"/pay/pay_arm2.txt", // index 4
				"/pay/pay_arm3.txt", // index 5
				"/pay/pay_exchange.txt", // index 6
				"/pay/pay_upgrade.txt", // index 7
				"/pay/pay_reborn.txt", // index 8
				"/pay/pay_instantdead.txt", // index 9
				"/pay/pay_one.txt" // index 10
		};
	}
	
	public static final void setSelectedPay(final int n) {
		// The byte cast wraps values outside -128..127; for example, 300 becomes 44.
		selectedPay = (byte) n;
	}
	
	public static final void startPay() {
		PayManager.instance.processPay();
	}
	
	private final void processPay() {
		if (selectedPay == -1) {
			return;
		}
		ShuttleLauncher.setViewport(GameCanvas.SCREEN_W,
				GameCanvas.SCREEN_H);
		String s = "/pay/index2.i";
		// Item 10 uses a different index resource from every other item.
		if (selectedPay == 10) {
			s = "/pay/index.i";
		}
		final byte launch = ShuttleLauncher.launch(MainMIDlet.instance,
				GameCanvas.instance, (byte) 0,
				PayManager.itemNames[selectedPay], s,
				PayManager.payFilePaths[selectedPay]);
		
		// These literals match itemNames entries 6 to 9. Each item's store is deleted whatever the
		// launch returned.
		switch (selectedPay) {
		case 6: {
			SmsChannel.deleteStore("\u5151\u6362\u91d1\u5e01");
			break;
		}
		case 7: {
			SmsChannel.deleteStore("\u8fde\u53472\u7ea7");
			break;
		}
		case 8: {
			SmsChannel.deleteStore("\u590d\u6d3b");
			break;
		}
		case 9: {
			SmsChannel.deleteStore("\u79d2\u6740");
			break;
		}
		}
		
		// A result other than -1, 10, -2 or 9 leaves selectedPay set, so a later startPay launches
		// the same item again.
		switch (launch) {
		case -1: {
			System.out.println("\u8868\u793a\u672a\u77e5\u539f\u56e0\u7684\u9519\u8bef");
			if (selectedPay == 10) {
				MainMIDlet.gameExit();
			}
			selectedPay = -1;
			
			break;
		}
		case 10: {
			if (selectedPay == 10) {
				MainMIDlet.gameExit();
			}
			selectedPay = -1;
			
			break;
		}
		case -2: {
			selectedPay = -1;
			
			break;
		}
		case 9: {
			// Result 9 applies the purchase (pendingCommand) for every item except 10.
			if (selectedPay != 10) {
				GameCanvas.onPurchaseSuccess(GameCanvas.pendingCommand);
			}
			selectedPay = -1;
			
			break;
		}
		}
		
		
	}
}
