package com.um.walking.update;

import android.content.Context;

import com.um.walking.protocol.ParameterList;

/**
 * The device parameters every report and request carries.
 */
public class ParamsUtil {

	/**
	 * context is not used; the string comes from ParameterList alone.
	 */
	public static String generate(Context context) {
		return ParameterList.getInstance().getCurrentParameter();
	}
}
