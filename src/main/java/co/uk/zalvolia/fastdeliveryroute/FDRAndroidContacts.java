/*
 * Builds a scrolling form that is pre-filled from intent extras describing a place and lets the
 * user save it as a new device contact. onCreate reads the place name, address, notes and
 * coordinates from the extras, stores the coordinates in a field and creates every input view in
 * code. A click on the button runs SaveContact, which turns the current field values into one
 * batch of contact-provider inserts. On success it stores the new contact's URI in the shared
 * application object. The activity then closes whether or not the save worked.
 */
package co.uk.zalvolia.fastdeliveryroute;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.zalvolia.fastdeliveryroute.classes.Constants;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class FDRAndroidContacts extends Activity implements View.OnClickListener {

	/**
	 * Created in onCreate and read back in SaveContact, so onCreate must have run before any click
	 * is handled.
	 */
	private EditText etFirstName, etLastName, etPhone, etMobile, etCompany, etEmail, etWebSite, etFullAddress, etNotes;

    /**
     * The button's id is set in code, and onClick compares the clicked view against this value.
     */
    private static final int addContactButtonId = 2;

    /**
     * Built once in onCreate from the extras; SaveContact writes it into a separate note row
     * behind Constants.LATLNG_PREFIX.
     */
    private String establishmentLatLngStr; // Latitude and longitude of establishment to be added to notes.

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Applies the saved portrait or landscape preference before any view is built.
            FDRApplication.setScreenMode(this,this);

            // A window feature has to be requested before setContentView, which is called at the
            // end of this method.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Set values as passed to the intent.
            Bundle extras = getIntent().getExtras();

            // The intent is expected to carry all of these extras; addressName is compared with
            // equals below, so it has to be present.
            String addressName, addressLine, szNotes;
            addressName = extras.getString(Constants.contactAddExtraName);
            addressLine = extras.getString(Constants.contactAddExtraAddress);
            szNotes = extras.getString(Constants.contactAddExtraNotes);
            // Bundle.getDouble returns 0.0 for a missing key. For example, a latitude of 51.5 and
            // a longitude of -0.12 give "51.5,-0.12", and with both keys missing the text is
            // "0.0,0.0".
            establishmentLatLngStr = String.valueOf(extras.getDouble(Constants.contactAddExtraLat)) + "," + String.valueOf(extras.getDouble(Constants.contactAddExtraLng));

            // Dynamically create controls.
            ScrollView vscroll = new ScrollView(this);
            // The form sits inside a ScrollView because it is taller than many screens.
            vscroll.setFillViewport(false);

        // A vertical LinearLayout stacks the fields in the order they are added, and that is the
        // order the user sees.
        LinearLayout m_panel = new LinearLayout(this);
            m_panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            m_panel.setOrientation(LinearLayout.VERTICAL);
            m_panel.setPadding(10, 10, 10, 10);
            vscroll.addView(m_panel);

        TextView textView = new TextView(this);
            textView.setText("Add a contact");
            m_panel.addView(textView);

            etFirstName = new EditText(this);
            etFirstName.setHint("Enter Firstname");
            // When only an address was entered, the name extra holds the same text as the address,
            // so it would not make a useful first name.
            if (addressName.equals(addressLine))
                // If entered data not an establishment name, a location then place name will be same as address. Cater for this
                etFirstName.setText("A FastDelvieryRoute Contact");
            else
                // Otherwise try to use the entered data as the Firstname.
                etFirstName.setText(addressName);
            m_panel.addView(etFirstName);

            etLastName = new EditText(this);
            etLastName.setHint("Enter Lastname");
            etLastName.setText("");
            m_panel.addView(etLastName);

            etPhone = new EditText(this);
            etPhone.setHint("Enter Phone");
            etPhone.setText("");
            m_panel.addView(etPhone);

            etMobile = new EditText(this);
            etMobile.setHint("Enter Mobile");
            etMobile.setText("");
            m_panel.addView(etMobile);

            etCompany = new EditText(this);
            // The company field and, in one of the branches above, the first name field both start
            // with the same passed name.
            etCompany.setHint("Enter Company");
            // Make the company name equal to the passed name.
            etCompany.setText(addressName);
            m_panel.addView(etCompany);

        etEmail = new EditText(this);
            etEmail.setHint("Enter Email");
            etEmail.setText("");
            m_panel.addView(etEmail);

            etWebSite = new EditText(this);
            etWebSite.setHint("Enter Website");
            etWebSite.setText("");
            m_panel.addView(etWebSite);

            etFullAddress = new EditText(this);
            etFullAddress.setHint("Enter Address");
            // Make the address match the passed address.
            etFullAddress.setText(addressLine);
            m_panel.addView(etFullAddress);

            etNotes = new EditText(this);
            etNotes.setHint("Enter Notes");
            // The notes come straight from the extra; the coordinates are saved as a separate note
            // and are not added to this text.
            etNotes.setText(szNotes);           // Set Notes to passed,
            m_panel.addView(etNotes);

        // The launcher icon is shown here, and SaveContact uses the same image as the contact
        // photo.
        ImageView imageView = new ImageView(this);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
            m_panel.addView(imageView);

        Button  button = new Button(this);
            // The id must match addContactButtonId, or the click will not be recognised as a save
            // request.
            button.setId(addContactButtonId);
            button.setOnClickListener(this);
            button.setText("Add Contact!");
            m_panel.addView(button);

            // The ScrollView that holds the panel becomes the whole content of the window.
            super.setContentView(vscroll);

    }


	@Override
	public void onClick(View view) {

		// Only a click on the save button writes a contact. Any other click skips straight to
		// finish.
		if (view.getId() == addContactButtonId) {
            if(SaveContact()) {
                Toast.makeText(getBaseContext(), "Contact Saved!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(), "Error saving contact, see LogCat!", Toast.LENGTH_SHORT).show();
            }
		}
		// Runs after every click, so the form closes even when the save failed and the user's
		// input is lost.
		finish();
	}


    /**
     * Reads every field, queues one raw-contact insert followed by data rows that all point back
     * to it, and applies them in a single batch. Returns true only when the provider gives back a
     * URI for the raw contact. Fields left empty still produce rows, holding empty strings.
     */
    private boolean SaveContact() {
        // Make a list containing all of the contact fields
        // (You may want to check all the fields are set and/or changed in a more robust manner )
        String szFirstname = etFirstName.getText().toString();
        String szLastname = etLastName.getText().toString();
        String szPhone = etPhone.getText().toString();
        String szMobile = etMobile.getText().toString();
        String szCompany = etCompany.getText().toString();
        String szEmail = etEmail.getText().toString();
        String szWeb = etWebSite.getText().toString();
        String szAddress = etFullAddress.getText().toString();
        String szNote = etNotes.getText().toString();

        // Add icon.
        Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);
        // The icon is compressed to JPEG at quality 100 into memory, and its bytes become the
        // photo row further down.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        // Prepare full name.
        String szFullname = szFirstname + " " + szLastname;

        // ContentResolver.applyBatch runs these operations in list order, so the raw contact has
        // to come first.
        ArrayList<ContentProviderOperation> ops =new ArrayList<ContentProviderOperation>();

        // Evaluated on an empty list, so this is 0. Every data row uses it as a back reference, so
        // its RAW_CONTACT_ID is filled in from the result of operation 0.
        final int rawContactInsertIndex = ops.size();
        // Null account type and name create the contact without linking it to any account.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        // Core fields are, Name, Phone Number, Mobile Number, Company, Email Address and Picture.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                // Full name
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, szFullname)
                // Lastname
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, szLastname)
                // Firstname
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, szFirstname)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                // Number
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, szPhone)
                // Type of phone (in this case work)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                // Number
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, szMobile)
                // Type of phone (in this case mobile)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                // Email
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, szEmail)
                // Type of email (in this case work)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                // Website hyperlink
                .withValue(ContactsContract.CommonDataKinds.Website.DATA, szWeb)
                // Type of website (in this case work)
                .withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                        ContactsContract.CommonDataKinds.Website.TYPE_WORK)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                // Address (full address formatted as single string
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, szAddress)
                // Type of address (in this case work)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                // Company
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, szCompany)
                // Type of organisation (in this case work)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
                        ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                // Notes
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, szNote)
                .build());

        // A second Note row, separate from the user's notes. It holds the prefix followed by the
        // coordinates text built in onCreate, for example the prefix then "51.5,-0.12".
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                // Desired Latitude and Longitude for establishment
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, Constants.LATLNG_PREFIX + establishmentLatLngStr)
                .build());

        // Add photo.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                .build());

        // Stays null unless the batch returns a result for the first operation, and the success
        // check at the end depends on that.
        Uri newContactUri = null;

        // Ask the Contact provider to create a new contact
        try {
            // The batch either throws one of the two exceptions caught below, or returns one
            // result for each operation, in order.
            ContentProviderResult[] res = getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // res[0] is the result of the RawContacts insert, so its uri identifies the new raw
            // contact.
            if(res != null && res[0] != null) {
                // Pull out the result, or null, if we were unable to create the contact
                newContactUri = res[0].uri;
                // Save Contact URI in Application.
                FDRApplication fdrApp = (FDRApplication) getApplicationContext();
                fdrApp.setContactURI(newContactUri.toString());
                Log.d("FastDeliveryRoute", "URI added contact:" + newContactUri);
            } else
                Log.e("FastDeliveryRoute", "Contact not added.");

        } catch (RemoteException e) {
            // error
            Log.e("FastDeliveryRoute", "Error (1) adding contact.");
            // Either exception leaves the URI null, so the method reports failure and no URI is
            // saved.
            newContactUri = null;

        } catch (OperationApplicationException e) {
            // error
            Log.e("FastDeliveryRoute", "Error (2) adding contact.");
            newContactUri = null;
        }

        // Success depends only on whether a URI was obtained; this log line is written in both
        // cases.
        boolean bSuccess = true;
        Log.d("FastDeliveryRoute", "Contact added to system contacts.");
        if(newContactUri == null) {
            Log.e("FastDeliveryRoute", "Error creating contact");
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * Applies the orientation preference again after a configuration change, so it stays in force
     * for this activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        FDRApplication.setScreenMode(this,this);
    }

}
