/*
 * Copies the logged-in user's company contacts from the web service into the device address book
 * when their numbers are not already there. addContactsOnDeviceIfNeeded loads the session user and
 * asks checkIfNeedsToSaveCompanyContact for the missing contacts. It inserts each one through
 * saveContactToDevice, then reports the saved names in a dialog or a failure in a toast. The web
 * service instance is kept in a static field and refreshed on every call, and a null list from the
 * check means there is nothing to do, so no message is shown.
 */
package br.com.belvenix.velotrack.app.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.Toast;

import br.com.belvenix.velotrack.app.Models.CompanyContacts;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.util.ArrayList;
import java.util.List;

public class ContactService {

    private static WebServiceVelotrack mWebServiceVelotrack;

    /**
     * Needs an Activity because the check queries contacts through Activity.managedQuery, and the
     * results are shown as dialogs and toasts on it.
     */
    public static void addContactsOnDeviceIfNeeded(Activity context) {
        Usuario usuario = VelotrackSession.getInstance(context).carregar();
        mWebServiceVelotrack = WebServiceVelotrack.getInstance(context);
        List<CompanyContacts> companyContactsList = checkIfNeedsToSaveCompanyContact(usuario, mWebServiceVelotrack, context);
        if (companyContactsList != null) {
            List<String> savedContactList = new ArrayList<>();
            for (CompanyContacts companyContact : companyContactsList) {
                if (saveContactToDevice(companyContact, context)) {
                    // Only contacts whose batch insert succeeded are listed; each failed one has
                    // already shown its own exception toast.
                    savedContactList.add(companyContact.description);
                }
            }
            if (!savedContactList.isEmpty()) {
                // Builds a quoted list with a trailing separator, e.g. saved "A" and "B" give
                // "'A', 'B', ", which the dialog sentence continues directly after.
                String toShow = "";
                for (String contactDescription : savedContactList) {
                    toShow += "'" + contactDescription + "', ";
                }

                buildAndShowSavedContacts(toShow, context);
            } else {
                // Reached only when the check returned contacts but every insert failed.
                Toast.makeText(context, "Houve um problema. Nenhum contato foi salvo.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the company contacts whose phone is not among the device's phone numbers, or the
     * whole company list when the device has no phone rows. It returns null when the service
     * returns null, when nothing is missing, or when any exception occurs, since all exceptions
     * are swallowed.
     */
    private static List<CompanyContacts> checkIfNeedsToSaveCompanyContact(Usuario usuario, WebServiceVelotrack webServiceVelotrack, Activity context) {
        try {
            List<CompanyContacts> companyContactsList = webServiceVelotrack.getCompanyContacts(usuario.getCustomerId(), usuario.getDescUidRetorno());
            if (companyContactsList != null) {
                String phone;
                List <String> devicePhoneNumbers = new ArrayList<>();
                // Reads every phone row of all device contacts; the Activity manages this cursor's
                // lifecycle.
                Cursor phones = context.managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                if (phones.moveToFirst()) {
                    int count = phones.getCount();
                    phones.moveToFirst();
                    // Walks exactly getCount() rows from the first, collecting the raw NUMBER
                    // text.
                    for (int i = 0; i < count; i++) {
                        phone = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        devicePhoneNumbers.add(phone);
                        phones.moveToNext();
                    }

                    List <CompanyContacts> companyContactsToBeSaved = new ArrayList<>();

                    if (devicePhoneNumbers.size() > 0) {
                        for (int j = 0; j < companyContactsList.size(); j++) {
                            // The match is exact string equality, so the same number stored with
                            // different formatting counts as missing and is saved again.
                            if (!devicePhoneNumbers.contains(companyContactsList.get(j).phone)) {
                                companyContactsToBeSaved.add(companyContactsList.get(j));
                            }
                        }
                    }

                    // An empty result falls through to null below, e.g. a device already holding
                    // every company number returns null and the caller shows nothing.
                    if( companyContactsToBeSaved.size() > 0) {
                        return companyContactsToBeSaved;
                    }
                } else {
                    // No phone numbers on the device: every company contact must be saved
                    return companyContactsList;
                }
            }
        } catch(Exception ex) { }


        return null;
    }

    /**
     * Inserts one contact as a single batch: a raw contact row with no account, then name and
     * mobile phone data rows that point back to it. Returns false and toasts the error if the
     * batch fails.
     */
    private static boolean saveContactToDevice(CompanyContacts companyContact, Activity context) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // This insert must stay first, since both data rows take their RAW_CONTACT_ID from the
        // result at index 0 through withValueBackReference.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // A null description or phone just omits that row; with both null the contact is still
        // created with no data rows.
        if (companyContact.description != null) {
            operations.add(ContentProviderOperation.newInsert(
                    ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, companyContact.description).build());
        }

        if (companyContact.phone != null) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, companyContact.phone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        }

        try{
            context.getContentResolver().
                    applyBatch(ContactsContract.AUTHORITY, operations);
        } catch(Exception e){
            e.printStackTrace();
            Toast.makeText(context, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();

            return false;
        }

        return true;
    }

    /**
     * Shows the joined names in a titled dialog; the Ok button has an empty listener, so clicking
     * it only dismisses the dialog.
     */
    private static void buildAndShowSavedContacts(String allNamesAddedTogether, Activity context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Contatos")
                .setMessage("Os contatos " + allNamesAddedTogether + "foram salvos com sucesso.")
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();

        dialog.show();
    }
}
