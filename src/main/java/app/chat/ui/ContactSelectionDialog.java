/*
 * Shows one vCard's phones and emails as ticked rows and hands back a contact that points at a
 * vCard file holding only the rows left ticked. onCreateView reads the card from the contacts
 * provider by contact.conversationId, or from vcardPath when no contact is set. It fills
 * detailsContainer and selectedProperties, and writes a first copy whose path goes into
 * contact.subtitle. Checkboxes add or drop entries in selectedProperties; onClick writes those as
 * a vCard 4.0 file, puts its path in contact.imageUrl and tells the listener. contact or vcardPath
 * must be set before the view is built, since fileName and both names are read there.
 */
package app.chat.ui;

import app.helpers.AppUtils;
import app.chat.message.ConversationSummary;
import app.chat.message2.ChatUtils;
import app.journalism.util.JournalUtils;

import android.app.Dialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.jallenor.android.enterprisechat.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.VCardProperty;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * ContactSelectionDialog class provides an Alert with contact detail and
 * implements the methods to process the contact data
 */
public class ContactSelectionDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = ContactSelectionDialog.class.getSimpleName();
    public LinearLayout detailsContainer;
    public TextView nameView;
    public Button doneButton;
    public Button cancelButton;
    public OnContactSelectedListener listener;
    /**
     * Properties the user keeps ticked, in row order. It starts with every phone and non-blank
     * email that gets a row, because each row's checkbox is created checked, and an empty list
     * makes Done show a toast instead of writing.
     */
    public List<VCardProperty> selectedProperties = new ArrayList<VCardProperty>();
    /**
     * Contact to be read from the contacts provider; when null, onCreateView creates an empty one
     * and reads vcardPath instead. Either way it is the object filled in and handed to the
     * listener.
     */
    public ConversationSummary contact;
    public FormattedName formattedName;
    public StructuredName structuredName;
    /**
     * File path read only when contact is null at the time the view is built.
     */
    public String vcardPath;
    /**
     * Name of the vCard file that was read, set in onCreateView and reused for both written
     * copies, so each copy keeps the source file's name and replaces any earlier file of that name
     * in its folder.
     */
    public String fileName;

    /**
     * Receives the contact after Done has tried to write the trimmed vCard.
     */
    public static interface OnContactSelectedListener {
        public void onContactSelected(ConversationSummary contact);
    }

    public void setOnContactSelectedListener(OnContactSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Done writes a vCard from the kept properties; Cancel only closes the dialog, with no
        // callback.
        switch (view.getId()) {
            case R.id.btn_done:
                if (!selectedProperties.isEmpty()) {
                    String retFilePath = null;

                    // Any failure while building or writing leaves retFilePath null; the listener
                    // is still called, but contact.imageUrl keeps its earlier value.
                    try {
                        // Names always come from the source card whatever is ticked; only phones
                        // and emails are filtered by the checkboxes.
                        VCard selectedVCard = new VCard();
                        if (formattedName != null) {
                            selectedVCard.setFormattedName(formattedName);
                        }
                        if (structuredName != null) {
                            selectedVCard.setStructuredName(structuredName);
                        }
                        if (!selectedProperties.isEmpty()) {
                            for (VCardProperty property : selectedProperties) {
                                if (property != null) {
                                    selectedVCard.addProperty(property);
                                }
                            }
                        }
                        String vcardString = Ezvcard.write(selectedVCard).version(VCardVersion.V4_0).go();
                        // Goes to a different folder from the preview copy made in onCreateView
                        // (folder argument 3 here, 1 there), and the writer is opened with append
                        // off so an existing file is overwritten.
                        String folderPath = JournalUtils.createFolderPath(getActivity(), 3, "sent");
                        File sentContactFile = new File(folderPath, fileName);
                        if (!sentContactFile.exists()) {
                            sentContactFile.createNewFile();
                        }
                        BufferedWriter writer = new BufferedWriter(new FileWriter(sentContactFile, false));
                        writer.append(vcardString);
                        writer.close();
                        retFilePath = sentContactFile.getAbsolutePath();
                    } catch (Exception e) {
                        AppUtils.logErrorToSinkVoid(e, AppUtils.newBuilderWith("Error - "), ChatUtils.LogLevel.ERROR, TAG);
                    }
                    if (retFilePath != null) {
                        contact.imageUrl = retFilePath;
                    }
                    if (null != listener) {
                        listener.onContactSelected(contact);
                    }
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), "Please select atleast one contact info", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_dialog_edit_contact_detail, container);
        Dialog dialog = getDialog();
        dialog.setTitle("Contact Selection Window");
        nameView = (TextView) view.findViewById(R.id.tv_contact_name);
        detailsContainer = (LinearLayout) view.findViewById(R.id.ll_other_detail_container);
        doneButton = (Button) view.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        try {
            String path = null;
            // A given contact is read as a vCard through the contacts provider, with its
            // conversationId appended to the vCard URI as the lookup key.
            if (null != contact) {
                Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contact.conversationId);
                path = ChatUtils.resolveFilePath(getActivity(), vcardUri);
            } else {
                path = vcardPath;
                contact = new ConversationSummary();
            }
            // A null path throws here and falls to the catch below, which shows the same toast and
            // dismisses, as an empty path does.
            if (!"".equalsIgnoreCase(path.trim())) {
                // Collects every shown property for the preview copy; it is separate from the card
                // that onClick builds.
                VCard selectedVCard = new VCard();
                File file = new File(path);
                fileName = file.getName();
                // Only the first card in the file is used.
                VCard vcard = Ezvcard.parse(file).first();
                formattedName = vcard.getFormattedName();
                if (null != formattedName) {
                    String name = formattedName.getValue();
                    selectedVCard.setFormattedName(formattedName);
                    nameView.setText(name);
                } else {
                    // With no formatted name, the label is the text from the last slash up to the
                    // last dot, with underscores turned to spaces, so /sdcard/Home_Office.vcf
                    // shows /Home Office.
                    if (-1 != path.lastIndexOf("/") && -1 != path.lastIndexOf(".")) {
                        String name = path.substring(path.lastIndexOf("/"), path.lastIndexOf("."));
                        name = name.replaceAll("_", " ");
                        nameView.setText(name);
                    } else {
                        nameView.setText(path);
                    }
                }
                structuredName = vcard.getStructuredName();
                if (null != structuredName) {
                    selectedVCard.setStructuredName(structuredName);
                }
                List<Telephone> phones = vcard.getTelephoneNumbers();
                if (null != phones && !phones.isEmpty()) {
                    TextView header = createHeader("Phone Number(s)");
                    detailsContainer.addView(header);
                    // The TreeSet drops repeats: a number already seen gets no row and is not
                    // selected, so each exact text shows once, and null or empty numbers are
                    // skipped as well.
                    Set<String> phNoSet = new TreeSet<String>();
                    for (int i = 0; i < phones.size(); i++) {
                        Telephone phoneNumber = phones.get(i);
                        String number = phoneNumber.getText();
                        if (null != number && !"".equalsIgnoreCase(number) && phNoSet.add(number)) {
                            selectedVCard.addProperty(phoneNumber);
                            selectedProperties.add(phoneNumber);
                            StringBuffer propertyBuf = new StringBuffer("");
                            List<TelephoneType> types = phoneNumber.getTypes();
                            if (null != types && !types.isEmpty()) {
                                // The label uses only the first type. CELL in any case becomes
                                // Mobile, and any other type has its first letter upper-cased, so
                                // a type whose text is work with number 555 0100 shows Work - 555
                                // 0100.
                                String type = String.valueOf(phoneNumber.getTypes().get(0));
                                if ("CELL".equalsIgnoreCase(type)) {
                                    propertyBuf.append("Mobile - " + number);
                                } else {
                                    propertyBuf.append(type.substring(0, 1).toUpperCase() + type.substring(1) + " - " + number);
                                }
                            } else {
                                propertyBuf.append("Number" + " - " + number);
                            }
                            View v = createPropertyRow(phoneNumber, propertyBuf);
                            detailsContainer.addView(v);
                        }
                    }
                }
                List<Email> emails = vcard.getEmails();
                if (null != emails && !emails.isEmpty()) {
                    TextView header = createHeader("Email id(s)");
                    detailsContainer.addView(header);
                    // Emails are not de-duplicated: each one gets a row and goes into the preview
                    // card, but only a non-blank value is added to selectedProperties.
                    for (int i = 0; i < emails.size(); i++) {
                        StringBuffer propertyBuf = new StringBuffer("");
                        Email email = emails.get(i);
                        selectedVCard.addProperty(email);
                        String emailValue = email.getValue();
                        if (null != emailValue && !"".equalsIgnoreCase(emailValue.trim())) {
                            propertyBuf.append(emailValue.trim());
                            selectedProperties.add(email);
                        }
                        View v = createPropertyRow(email, propertyBuf);
                        detailsContainer.addView(v);
                    }
                }

                // The preview copy holds every shown property, ticked or not, and its path is
                // stored in contact.subtitle.
                String vcardString = Ezvcard.write(selectedVCard).version(VCardVersion.V4_0).go();

                String folderPath = JournalUtils.createFolderPath(getActivity(), 1, "sent");
                File sentContactFile = new File(folderPath, fileName);
                if (!sentContactFile.exists()) {
                    sentContactFile.createNewFile();
                }
                BufferedWriter writer = new BufferedWriter(new FileWriter(sentContactFile, false));
                writer.append(vcardString);
                writer.close();
                contact.subtitle = sentContactFile.getAbsolutePath();
            } else {
                Toast.makeText(getActivity(), "Unable to show contact", Toast.LENGTH_LONG).show();
                dismiss();
            }
        } catch (Exception e) {
            ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, TAG, AppUtils.newBuilderWith("Errro - ").append(e.getLocalizedMessage()).toString());
            Toast.makeText(getActivity(), "Unable to show contact", Toast.LENGTH_LONG).show();
            dismiss();
        }
        return view;
    }

    /**
     * Builds a one-line, bold, grey section title that spans the container's width.
     */
    public final TextView createHeader(String headerText) {
        TextView headerTV = new TextView(getActivity());
        LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerTV.setLayoutParams(lParams);
        headerTV.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.lighter_grey));
        headerTV.setMaxLines(1);
        headerTV.setText(headerText);
        headerTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey));
        headerTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        headerTV.setPadding(4, 8, 8, 8);
        headerTV.setTypeface(Typeface.DEFAULT_BOLD);
        return headerTV;
    }

    /**
     * Builds one row: a ticked checkbox on the right that carries the property as its tag, and the
     * label on the left, cut with an ellipsis when too long. Every checkbox gets the same id, so
     * the listener tells rows apart only by the tag.
     */
    public final View createPropertyRow(VCardProperty property, StringBuffer propertyBuf) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        LayoutParams lParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lParams);
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setId(R.id.chkbox_all_user);
        LayoutParams chkLParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        chkLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        checkBox.setLayoutParams(chkLParams);
        checkBox.setChecked(true);
        checkBox.setTag(property);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                VCardProperty selectedProperty = (VCardProperty) button.getTag();
                // Re-ticking appends the property to the end of the list, so the card written on
                // Done lists it last.
                if (isChecked) {
                    selectedProperties.add(selectedProperty);
                } else {
                    // Unticking removes the first entry whose number or email matches the tagged
                    // one, ignoring case; if none matches, the loop ends with index equal to the
                    // size and nothing is removed.
                    int index = 0;
                    for (index = 0; index < selectedProperties.size(); index++) {
                        VCardProperty property = selectedProperties.get(index);
                        if ((property instanceof Telephone && selectedProperty instanceof Telephone)
                                && ((Telephone) property).getText().equalsIgnoreCase(((Telephone) selectedProperty).getText())) {
                            break;
                        } else if ((property instanceof Email && selectedProperty instanceof Email)
                                && ((Email) property).getValue().equalsIgnoreCase(((Email) selectedProperty).getValue())) {
                            break;
                        }
                    }
                    if (-1 != index && index < selectedProperties.size()) {
                        selectedProperties.remove(index);
                    }
                }
            }
        });
        layout.addView(checkBox);
        TextView propertyTV = new TextView(getActivity());
        LayoutParams tvLParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvLParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        propertyTV.setLayoutParams(tvLParams);
        propertyTV.setMaxLines(1);
        propertyTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        propertyTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        propertyTV.setPadding(8, 8, 8, 8);
        propertyTV.setEllipsize(TextUtils.TruncateAt.END);
        propertyTV.setText(propertyBuf);
        layout.addView(propertyTV);
        return layout;
    }
}
