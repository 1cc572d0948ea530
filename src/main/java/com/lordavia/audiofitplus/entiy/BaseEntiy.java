/*
 * Abstract class that only adds the Parcelable contract and declares no members.
 */
package com.lordavia.audiofitplus.entiy;

import android.os.Parcelable;

public abstract class BaseEntiy implements Parcelable{
}
