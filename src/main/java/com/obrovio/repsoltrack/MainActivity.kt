/*
 * Declares an activity whose whole behavior comes from CoreActivity.
 */
package com.obrovio.repsoltrack

import com.obrovio.core.activities.CoreActivity

class MainActivity : CoreActivity()
