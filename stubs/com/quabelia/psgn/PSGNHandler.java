/* Stand-in for the PSGN SDK (see PSGN): the answer to a PSGN request or event. */
package com.quabelia.psgn;

import java.util.HashMap;

public interface PSGNHandler
{
	void onComplete( HashMap<String, Object> values );

	void onFail( HashMap<String, Object> values );
}
