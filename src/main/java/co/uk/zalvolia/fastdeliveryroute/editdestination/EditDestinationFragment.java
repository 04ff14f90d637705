/*
 * Shows one destination's details in a dialog without a title for editing, and returns an edited
 * copy to the host activity. newInstance stores an EditDestinationData in the arguments, onCreate
 * copies its fields, and onCreateView fills the form from them. OK reads the form back into a new
 * EditDestinationData that keeps the original marker hash code, passes it in a Bundle to the
 * activity's listener and removes the fragment. Cancel removes the fragment without any callback.
 * The host activity must implement OnEditDestinationFragmentInteractionListener, which onAttach
 * checks.
 */
package co.uk.zalvolia.fastdeliveryroute.editdestination;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.uk.zalvolia.fastdeliveryroute.R;

public class EditDestinationFragment extends DialogFragment
                      implements View.OnClickListener{

    /**
     * Bundle key used both for the incoming argument and for the edited result.
     */
    public static final String ARGS_PARCEL = "parcel";
	private EditDestinationData mEditDestinationParcel;
	/**
	 * The host activity, set in onAttach and cleared in onDetach.
	 */
	private OnEditDestinationFragmentInteractionListener editDestinationFragmentInteractionListener;
	/**
	 * A new Bundle is made on each OK press.
	 */
	private Bundle returnArgs;
	/**
	 * Not shown in the form; it is copied unchanged into the result.
	 */
	private int mMarkerID;
	private String mAddress;
	private String mName;
	private String mNotes;
	private int mStopMins;
	private boolean mIsPickup;
	private boolean mIsVisible;
	private boolean mIsDone;
	private boolean mIsFavorite;

	/**
	 * The data goes into the arguments, so the framework keeps it if the fragment is recreated.
	 */
	public static EditDestinationFragment newInstance(EditDestinationData editDestinationData) {
		EditDestinationFragment fragment = new EditDestinationFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARGS_PARCEL, editDestinationData);
		fragment.setArguments(args);
		return fragment;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep Java defaults: null strings, zero minutes and false
        // flags.
        if (getArguments() != null) {
        	mMarkerID =  ((EditDestinationData)getArguments().getParcelable(ARGS_PARCEL)).getMarkerHashCode();
			mAddress = ((EditDestinationData)getArguments().getParcelable(ARGS_PARCEL)).getAddress();
			mName = ((EditDestinationData)getArguments().getParcelable(ARGS_PARCEL)).getName();
            mNotes = ((EditDestinationData) getArguments().getParcelable(ARGS_PARCEL)).getNotes();
            mStopMins = ((EditDestinationData) getArguments().getParcelable(ARGS_PARCEL)).getStopMins();
            mIsPickup = ((EditDestinationData) getArguments().getParcelable(ARGS_PARCEL)).getIsPickup();
            mIsVisible = ((EditDestinationData) getArguments().getParcelable(ARGS_PARCEL)).getIsVisible();
            mIsDone = ((EditDestinationData) getArguments().getParcelable(ARGS_PARCEL)).getIsDone();
			mIsFavorite = ((EditDestinationData)getArguments().getParcelable(ARGS_PARCEL)).getIsFavorite();
        }
	    // Sets the style without a title and with the platform dialog theme, before the view is
	    // created.
	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_destination_detail, container, false);
		((TextView) v.findViewById(R.id.address)).setText(mAddress);
		((TextView) v.findViewById(R.id.name)).setText(mName);
        ((TextView) v.findViewById(R.id.notes)).setText(mNotes);
        ((TextView) v.findViewById(R.id.stop_mins)).setText(String.valueOf(mStopMins));
        ((CheckBox) v.findViewById(R.id.chkIsPickup)).setChecked(mIsPickup);
        ((CheckBox) v.findViewById(R.id.chkIsVisible)).setChecked(mIsVisible);
        ((CheckBox) v.findViewById(R.id.chkIsDone)).setChecked(mIsDone);
		((CheckBox) v.findViewById(R.id.chkIsFavorite)).setChecked(mIsFavorite);
		
        // Both buttons go to onClick, which tells them apart by id.
        Button b = (Button)v.findViewById(R.id.buttonOK);
		b.setOnClickListener(this);
		
        b = (Button)v.findViewById(R.id.buttonCancel);
		b.setOnClickListener(this);
		
        return v;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonOK:
				returnArgs = new Bundle();
                // The button's grandparent must contain every form field, or the lookups below
                // return null.
                ViewGroup viewGroup = (ViewGroup)v.getParent().getParent();
				// An empty or non-numeric stop time keeps the stop's minutes.
				int stopMins = mStopMins;
				try {
					// For example "12" gives 12, while "abc" keeps the value from the arguments.
					stopMins = Integer.parseInt(((EditText)viewGroup.findViewById(R.id.stop_mins)).getText().toString());
				} catch (NumberFormatException e) {
					// keep mStopMins
				}
				// Texts and flags come from the edited views; only the marker id and the fallback
				// minutes come from the fields copied in onCreate.
				EditDestinationData editDestinationParcelable = new EditDestinationData(
						mMarkerID,
						((EditText)viewGroup.findViewById(R.id.address)).getText().toString(),
						((EditText)viewGroup.findViewById(R.id.name)).getText().toString(),
                        ((EditText)viewGroup.findViewById(R.id.notes)).getText().toString(),
                        stopMins,
                        ((CheckBox)viewGroup.findViewById(R.id.chkIsPickup)).isChecked(),
                        ((CheckBox)viewGroup.findViewById(R.id.chkIsVisible)).isChecked(),
                        ((CheckBox)viewGroup.findViewById(R.id.chkIsDone)).isChecked(),
                		((CheckBox)viewGroup.findViewById(R.id.chkIsFavorite)).isChecked());

				returnArgs.putParcelable(ARGS_PARCEL, editDestinationParcelable);
				// The listener is called before the fragment removes itself, while it is still
				// attached.
				editDestinationFragmentInteractionListener.onEditDestinationComplete(returnArgs);
				getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                break;

			case R.id.buttonCancel:
				// Cancel drops the edits without calling the listener.
				getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                break;

			default:
				break;
		}
		
	}

	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at once with a ClassCastException naming the activity if it lacks the listener
        // interface.
        try {
        	editDestinationFragmentInteractionListener = (OnEditDestinationFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to a detached activity.
		editDestinationFragmentInteractionListener = null;
	}

	/**
	 * The host receives the result Bundle, which holds an EditDestinationData under ARGS_PARCEL.
	 */
	public interface OnEditDestinationFragmentInteractionListener {
		void onEditDestinationComplete(Bundle args);
	}
}
