/*
 * Loads six typefaces from the app's asset fonts folder and exposes them as public static fields.
 * Only the private constructor fills them, so they stay null until getSingletonObject has run.
 * Later calls return the same instance without loading again, and clone throws, so no second
 * instance is made.
 */
package com.util;

import android.graphics.Typeface;

import com.evverel.Evverel;

public class FontUtil {
  public static Typeface LimerickExtraBold;
  public static Typeface LimerickExtraBoldItalic;
  public static Typeface RobotoRegular;
  public static Typeface RobotoBold;
  public static Typeface RobotoBoldItalic;
  public static Typeface RobotoItalic;
  private static FontUtil FontUtilObject = null;

  private FontUtil(Evverel application) {
    LimerickExtraBold = Typeface.createFromAsset(application.getAssets(), "fonts/Limerick-ExtraBoldCond.ttf");
    LimerickExtraBoldItalic = Typeface.createFromAsset(application.getAssets(), "fonts/Limerick-ExtraBoldCondIta.ttf");
    RobotoRegular = Typeface.createFromAsset(application.getAssets(), "fonts/Roboto-Regular.ttf");
    RobotoBold = Typeface.createFromAsset(application.getAssets(), "fonts/Roboto-Bold.ttf");
    RobotoBoldItalic = Typeface.createFromAsset(application.getAssets(), "fonts/Roboto-BoldItalic.ttf");
    RobotoItalic = Typeface.createFromAsset(application.getAssets(), "fonts/Roboto-Italic.ttf");
  }

  /**
   * Synchronized, so two threads can't both see null and load the fonts twice.
   */
  public static synchronized FontUtil getSingletonObject(Evverel application) {
    if(FontUtilObject == null) {
      FontUtilObject = new FontUtil(application);
    }
    return FontUtilObject;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }
}
