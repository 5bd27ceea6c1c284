/*
 * Runs a manual test with no assertions and no output of its own: it creates one
 * MultiSheetSessionMaintaner and passes it a fixed series of four-string sendData calls. Any
 * visible effect depends entirely on what sendData does.
 */
package test2;

import pt.dserver.api.MultiSheetSessionMaintaner;

public class TestMainClass_TestMultiSession {
	public static void main(String[] args) {
		{
			// One instance receives every call below, so any state it keeps carries across all of
			// them.
			MultiSheetSessionMaintaner msm = new MultiSheetSessionMaintaner();
			// Each call passes four strings, with the value last; prices, times and dates are all
			// passed as text.
			msm.sendData("MMVB", "Bid", "GAZP", "119.8");
			msm.sendData("MMVB", "Ask", "GAZP", "120.8");
			msm.sendData("MMVB", "Close", "GAZP", "128.8");
			msm.sendData("MMVB", "High", "GAZP", "130.8");
			msm.sendData("MMVB", "Low", "GAZP", "110.8");
			msm.sendData("MMVB", "Time", "GAZP", "11:12:33");
			msm.sendData("MMVB", "Date", "GAZP", "04.09.16");
			
			msm.sendData("MMVB", "Bid", "SIBN", "119.8");
			msm.sendData("MMVB", "Ask", "SIBN", "120.8");
			msm.sendData("MMVB", "Close", "SIBN", "128.8");
			msm.sendData("MMVB", "High", "SIBN", "130.8");
			msm.sendData("MMVB", "Low", "SIBN", "110.8");
			msm.sendData("MMVB", "Time", "SIBN", "11:12:33");
			msm.sendData("MMVB", "Date", "SIBN", "04.09.16");
			
			// These repeat the symbols, fields and values already sent under MMVB, now with RTS as
			// the first argument.
			msm.sendData("RTS", "Bid", "GAZP", "119.8");
			msm.sendData("RTS", "Ask", "GAZP", "120.8");
			msm.sendData("RTS", "Close", "GAZP", "128.8");
			msm.sendData("RTS", "High", "GAZP", "130.8");
			msm.sendData("RTS", "Low", "GAZP", "110.8");
			msm.sendData("RTS", "Time", "GAZP", "11:12:33");
			msm.sendData("RTS", "Date", "GAZP", "04.09.16");
			
			msm.sendData("RTS", "Bid", "SIBN", "119.8");
			msm.sendData("RTS", "Ask", "SIBN", "120.8");
			msm.sendData("RTS", "Close", "SIBN", "128.8");
			msm.sendData("RTS", "High", "SIBN", "130.8");
			msm.sendData("RTS", "Low", "SIBN", "110.8");
			msm.sendData("RTS", "Time", "SIBN", "11:12:33");
			msm.sendData("RTS", "Date", "SIBN", "04.09.16");
			
			// FR receives only Bid and Ask, with no Close, High, Low, Time or Date calls.
			msm.sendData("FR", "Bid", "EUR", "1.8788");
			msm.sendData("FR", "Ask", "EUR", "1.67888");
		}

	}

}
