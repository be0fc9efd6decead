// Stand-in for a Play services marker object that the capture callbacks pass along unread.
package com.google.android.gms.common.api.internal

class a_2
