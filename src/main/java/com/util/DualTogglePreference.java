/*
 * A preference row with two ToggleButtons, each tied to its own boolean key in the default shared
 * preferences, set by setLeftKey and setRightKey. The checked states are cached in leftVal and
 * rightVal across bindings. onBindView finds the buttons in the widget layout, pushes the cached
 * values into them and writes them to preferences, lets the row's text wrap, and re-attaches
 * stored listeners. The button fields stay null until the first bind, so setChecked,
 * isLeftChecked, isRightChecked, setValues and the listener setters need a bound view. When the
 * preference is not persistent, the two states are kept across instance-state saves in SavedState.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evverel.R;

public class DualTogglePreference extends Preference {
  /**
   * Point at the buttons of the most recently bound view and are replaced on each bind.
   */
  private ToggleButton left;
  private ToggleButton right;
  private String mKeyLeft;
  private String mKeyRight;

  /**
   * Cached states that outlive rebinding and are pushed into the new buttons in onBindView.
   */
  private boolean leftVal;
  private boolean rightVal;
  
  /**
   * Kept so each newly bound button gets the same listener.
   */
  private CompoundButton.OnCheckedChangeListener leftListener;
  private CompoundButton.OnCheckedChangeListener rightListener;
  
  private Context mContext;
  
  /**
   * Selectors for setChecked; any other value changes nothing.
   */
  public static final int LEFT = 0;
  public static final int RIGHT = 1;

  public DualTogglePreference(Context context) {
    this(context, null);
  }

  public DualTogglePreference(Context context,
      AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    setWidgetLayoutResource(R.layout.dualtogglepreference);
  }

  public DualTogglePreference(Context context,
      AttributeSet attrs, int defStyle) {
    // defStyle is ignored.
    this(context, attrs);
  }
  
  @Override 
  protected void onBindView(View view) {
    super.onBindView(view);
    
    left = (ToggleButton)view.findViewById(R.id.left);
    right = (ToggleButton)view.findViewById(R.id.right);

    // The values go in before the listeners set here are attached, so those listeners don't see
    // these changes; it also commits both keys on every bind.
    setValues(leftVal, rightVal);
    makeMultiline(view);
    
    left.setOnCheckedChangeListener(leftListener);
    right.setOnCheckedChangeListener(rightListener);
  }
  
  /**
   * Recurses through every descendant so each TextView, such as title and summary, wraps over
   * several lines with no ellipsis.
   */
  protected void makeMultiline(View view) {
    if(view instanceof ViewGroup) {
      ViewGroup grp = (ViewGroup)view;
      for(int index=0; index<grp.getChildCount(); ++index) {
        makeMultiline(grp.getChildAt(index));
      }
    } else if(view instanceof TextView) {
      TextView t = (TextView)view;
      t.setSingleLine(false);
      t.setEllipsize(null);
    }
  }

  /**
   * Also attaches to the current button at once, which needs a bound view.
   */
  public void setOnCheckedChangedListenerLeft(CompoundButton.OnCheckedChangeListener listener) {
    leftListener = listener;
    left.setOnCheckedChangeListener(listener);
  }

  public void setOnCheckedChangedListenerRight(CompoundButton.OnCheckedChangeListener listener) {
    rightListener = listener;
    right.setOnCheckedChangeListener(listener);
  }
  
  public boolean isLeftChecked() {
    return this.left.isChecked();
  }
  
  public boolean isRightChecked() {
    return this.right.isChecked();
  }
  
  public void setChecked(boolean val,int type) {
    switch(type) {
      case LEFT:
        setLeftChecked(val);
        break;
      case RIGHT:
        setRightChecked(val);
        break;
    }
  }

  /**
   * Updates both the visible button and the cache, so the state survives the next bind.
   */
  private void setLeftChecked(boolean val) {
    left.setChecked(val);
    leftVal = val;
  }

  private void setRightChecked(boolean val) {
    right.setChecked(val);
    rightVal = val;
  }

  public void setLeftKey(String key) {
    mKeyLeft = key;
  }

  public void setRightKey(String key) {
    mKeyRight = key;
  }
  
  public String getLeftKey() {
    return mKeyLeft;
  }
  
  public String getRightKey() {
    return mKeyRight;
  }

  /**
   * Loads both keys, with true when missing, into buttons and cache, without writing back.
   */
  public void setValues() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    setChecked(prefs.getBoolean(getLeftKey(), true), LEFT);
    setChecked(prefs.getBoolean(getRightKey(), true), RIGHT);
  }
  
  public void setValues(boolean leftChecked, boolean rightChecked) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
    setChecked(leftChecked,LEFT);
    setChecked(rightChecked,RIGHT);
    editor.putBoolean(getLeftKey(), leftChecked);
    editor.putBoolean(getRightKey(), rightChecked);
    editor.commit();
  }

  /**
   * Stores and caches the value without touching the button; it appears at the next bind.
   */
  public void setLeftValue(boolean val) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
    editor.putBoolean(getLeftKey(), val);
    editor.commit();
    leftVal = val;
  }

  public void setRightValue(boolean val) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
    editor.putBoolean(getRightKey(), val);
    editor.commit();
    rightVal = val;
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    // The XML default is read as a boolean, false when absent.
    return a.getBoolean(index, false);
  }

  /**
   * Left empty, so no default or persisted value is applied here; state comes from the keys and
   * the cached fields.
   */
  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    // A persistent preference keeps its values in shared preferences, so only the base state is
    // saved.
    if(isPersistent()){
      return superState;
    }

    final SavedState myState = new SavedState(superState);
    myState.leftSelected = isLeftChecked();
    myState.rightSelected = isRightChecked();
    return myState;
  }
  
  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // An exact class match is needed; any other state, including null, goes to the base class
    // unchanged.
    if(state == null || !state.getClass().equals(SavedState.class)) {
      super.onRestoreInstanceState(state);
      return;
    }
    
    SavedState myState = (SavedState)state;
    super.onRestoreInstanceState(myState.getSuperState());
    // setChecked touches the buttons, so restoring needs a bound view.
    setChecked(myState.leftSelected,LEFT);
    setChecked(myState.rightSelected,RIGHT);
  }

  /**
   * A {@link Preference.BaseSavedState} holding the checked state of both toggles
   *
   */
  private static class SavedState extends BaseSavedState {
    boolean leftSelected;
    boolean rightSelected;

    public SavedState(Parcel source) {
      super(source);
      // The read order must match the write order in writeToParcel: left first, then right.
      leftSelected  = source.readInt() == 1;
      rightSelected = source.readInt() == 1;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(leftSelected  ? 1 : 0);
      dest.writeInt(rightSelected ? 1 : 0);
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    /**
     * Standard creator object using an instance of this class
     */
    public static final Parcelable.Creator<SavedState> CREATOR =
      new Parcelable.Creator<SavedState>() {

      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
  
}
