/* Stand-in for the PSGN SDK (see PSGN): the action names that PSGNUnity uses. */
package com.quabelia.psgn;

public class PSGNConst
{
	public static final String PSGN_SHOW_ICON = "showIcon";
	public static final String PSGN_HIDE_ICON = "hideIcon";
}
