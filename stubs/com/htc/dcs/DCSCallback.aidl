// Stand-in for the phone's DCS callback interface, written from the agent's calls.
package com.htc.dcs;

interface DCSCallback {
	void receiveDCSResult(String code, in Bundle[] results);
}
