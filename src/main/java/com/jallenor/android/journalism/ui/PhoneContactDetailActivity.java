/*
 * Shows a contact stored in a vCard file whose path arrives in the "VCF_FILE_PATH" extra. onCreate
 * parses the first card with ez-vcard, sets the name view, and adds header and detail TextViews
 * for phone numbers and email addresses to detailContainer. createHeaderView and createDetailView
 * build those rows with fixed styling. The add-contact button hands the same file to another app
 * through an ACTION_VIEW intent with a vCard MIME type, and it is hidden when the "IS_SENT" extra
 * is 1.
 */
package com.jallenor.android.journalism.ui;

import app.chat.message2.ChatUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.jallenor.android.enterprisechat.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PhoneContactDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate and used by the view factories and onClick, so none of
     * those may run before onCreate.
     */
    public Context context;
    public String filePath = "";
    public Toolbar toolbar;
    public TextView nameView;
    public Button addContactButton;
    public LinearLayout detailContainer;
    /**
     * 1 hides the add-contact button; any other value, including the default 0 when the extra is
     * absent, shows it.
     */
    public int isSent = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (getIntent().getExtras() != null) {
            Bundle args = getIntent().getExtras();
            filePath = args.getString("VCF_FILE_PATH");
            isSent = args.getInt("IS_SENT",0);

        }

        setContentView(R.layout.activity_share_contact_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // back button to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // background to toolbar
        if (null != toolbar) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_background));
        }

        toolbar.setTitle("Contact Detail");
        final int Sdk_int = Build.VERSION.SDK_INT;
        if (Sdk_int >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor = getResources().getColor(R.color.status_background);
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }

        nameView = (TextView) findViewById(R.id.tv_contact_name);
        addContactButton = (Button) findViewById(R.id.btn_add_contact);
        addContactButton.setOnClickListener(this);
        detailContainer = (LinearLayout) findViewById(R.id.ll_other_detail_container);
        //hide save contact button if its send by own.
        if(isSent==1){
            addContactButton.setVisibility(View.GONE);
        }else{
            addContactButton.setVisibility(View.VISIBLE);
        }

        // filePath is used both by the parser and by the name fallbacks below.
        File vcfObj = new File(filePath);
        VCard vcard = null;
        // first() keeps only the first card in the file and gives null when the file holds none,
        // which the checks below handle.
        try {

            // parse the card
            vcard = Ezvcard.parse(vcfObj).first();

            // Both a missing card and a missing formatted-name property give null here, which
            // sends control to the fallbacks.
            String formattedName = vcard != null && vcard.getFormattedName() != null ? vcard.getFormattedName().getValue() : null;
            // Blank names count as missing. Without a name, the text between the last '/' and the
            // last '.' is used with underscores turned into spaces, e.g. "/data/Team_Lead.vcf"
            // gives "Team Lead". If either character is absent, the whole path is shown.
            if (null != formattedName && !"".equalsIgnoreCase(formattedName.trim())) { // name from the vcf file
                nameView.setText(formattedName);
            } else if (-1 != filePath.lastIndexOf("/") && -1 != filePath.lastIndexOf(".")) {
                // name from the file name
                formattedName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")).replaceAll("_", " ");
                nameView.setText(formattedName);
            } else {//default name
                nameView.setText(filePath);
            }

            // The name is set before this point, so a file with no card still shows a title but no
            // details.
            if (vcard == null) {
                return;
            }

            List<Telephone> numberList = vcard.getTelephoneNumbers();

            if (numberList != null && !numberList.isEmpty()) {
                TextView numberHeaderView = createHeaderView("Phone Number(s)");
                detailContainer.addView(numberHeaderView);
                TextView numberDetailView = null;

                // TreeSet.add returns false for a number already seen, so each distinct number
                // text is shown once, in the card's order of first appearance.
                Set<String> uniqueNumberSet = new TreeSet<String>();

                for (int iterateIndex = 0; iterateIndex < numberList.size(); iterateIndex++) {
                Telephone tempNumber = numberList.get(iterateIndex);
                // filter duplication for phone number
                    String number = tempNumber.getText();
                    if (number != null && !"".equalsIgnoreCase(number)) {
                        if (uniqueNumberSet.add(number)){
                            StringBuffer numberBuffer = new StringBuffer("");
                            // Only the first type of a number is used. CELL in any case shows as
                            // "Mobile". Other types keep their text with the first letter
                            // upper-cased, e.g. "home" gives "Home - " followed by the number.
                            // Numbers without types get the "Number" label.
                            if(tempNumber.getTypes()!=null&&!tempNumber.getTypes().isEmpty()){
                                String numberFlag = String.valueOf(tempNumber.getTypes().get(0));//getting type of contact
                                if("CELL".equalsIgnoreCase(numberFlag)){
                                    numberBuffer.append("Mobile" + " - " + number);
                                }else{
                                    String upFlag = numberFlag.substring(0,1).toUpperCase();
                                    upFlag = upFlag+numberFlag.substring(1);//capitalizing the first letter.
                                    numberBuffer.append(upFlag + " - " + number);
                                }
                            }else{
                                numberBuffer.append("Number" + " - " + number);
                            }

                            // Each number gets its own single-line detail view under the header.
                            numberDetailView = createDetailView();
                            numberDetailView.setText(numberBuffer);
                            detailContainer.addView(numberDetailView);
                        }
                    }
                }

            }

            List<Email> emailList = vcard.getEmails();

            if (null != emailList && !emailList.isEmpty()) {
                TextView emailHeaderView = createHeaderView("Email id(s)");
                detailContainer.addView(emailHeaderView);
                // All emails go into one text block separated by newlines. A blank address still
                // gets its separator, so it leaves an empty line in the block.
                StringBuffer emailBuffer = new StringBuffer("");
                for (int iterateIndex = 0; iterateIndex < emailList.size(); iterateIndex++) {
                    Email tempEmail = emailList.get(iterateIndex);
                    String email = tempEmail.getValue();
                    if (null != email && !"".equalsIgnoreCase(email.trim())) {
                        emailBuffer.append(email.trim());
                    }
                    if (iterateIndex != emailList.size() - 1) {
                        emailBuffer.append("\n");
                    }

                }
                // The header is added even if every address is blank. A body view follows only
                // when the buffer is non-empty, and separators alone count as non-empty.
                if (emailBuffer.length() > 0) {
                    TextView emailDetailView = createDetailView();
                    // Raises the single-line limit set by createDetailView so that each address
                    // can take its own line.
                    emailDetailView.setMaxLines(emailList.size());
                    emailDetailView.setText(emailBuffer);
                    detailContainer.addView(emailDetailView);
                }
            }


        } catch (IOException e) {
            // Only read failures from parsing are caught; the screen keeps whatever views were
            // added before the error.
            ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "Chatfrag", "contactDetail: "+e.getLocalizedMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the add-contact button is handled. The file is offered to another app through
        // ACTION_VIEW rather than written to contacts here.
        if (view.getId() == R.id.btn_add_contact) {
            //adding to phone book
            Uri fileUri = Uri.fromFile(new File(filePath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The type comes from the path's extension, or from "vcf" when the path has none. It
            // falls back to text/x-vcard when the lookup gives null or a blank type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
            String mediaType = "text/x-vcard";
            if (null != extension && !"".equalsIgnoreCase(extension)) {
                mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else {
                mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf");
            }
            if (mediaType == null || "".equalsIgnoreCase(mediaType.trim())) { // sending default one
                mediaType = "text/x-vcard";
            }
            intent.setDataAndType(fileUri, mediaType);
            try {
                // resolveActivity checks for a handler first, so the user sees a toast instead of
                // a failed launch; the catch logs any ActivityNotFoundException that startActivity
                // still raises.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context,
                            "Unable to find suitable application to open attachment. Kindly install an application to open same.",
                            Toast.LENGTH_LONG).show();
                }
            }catch (ActivityNotFoundException anfe){
                ChatUtils.logByLevel(ChatUtils.LogLevel.ERROR, "ChatFrag", "openAttachment: "+anfe.getLocalizedMessage());
            }

        }
    }

    /**
     * Detail rows fill the width, wrap their height, and are single-line with an end ellipsis
     * unless the caller raises maxLines. Padding values are pixels, not dp.
     */
    public final TextView createDetailView() {
        TextView textview = new TextView(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textview.setLayoutParams(params);
        textview.setMaxLines(1);
        textview.setTextColor(ContextCompat.getColor(context, R.color.black));
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textview.setPadding(8, 8, 8, 8);
        textview.setEllipsize(TextUtils.TruncateAt.END);
        return textview;
    }

    /**
     * Header rows are bold and single-line on a light grey background, with padding given in
     * pixels.
     */
    public final TextView createHeaderView(String headerString) {
        RelativeLayout.LayoutParams params;
        TextView headerView = new TextView(context);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(params);
        headerView.setBackgroundColor(ContextCompat.getColor(context, R.color.lighter_grey));
        headerView.setMaxLines(1);
        headerView.setText(headerString);
        headerView.setTextColor(ContextCompat.getColor(context, R.color.grey));
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        headerView.setPadding(4, 8, 8, 8);
        headerView.setTypeface(Typeface.DEFAULT_BOLD);
        return headerView;
    }
}
