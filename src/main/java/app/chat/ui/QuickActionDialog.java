/*
 * Base popup for a profile card with picture, name, email and action buttons, shown as a frameless
 * dialog. onCreate sets the no-frame QuickActionTheme style. onCreateView inflates the layout with
 * a dialog-themed inflater, caches its views in holder, centers the window with the orientation
 * field, and attaches outsideTouchListener to the window's decor view and to the floating layout.
 * That listener dismisses the dialog when a touch lands outside the view that received it. Cancel
 * and dismiss turn off the activity transition animation and reach the superclass only while the
 * fragment is attached.
 */
package app.chat.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.jallenor.android.enterprisechat.R;

public abstract class QuickActionDialog extends DialogFragment{

    /**
     * Looks up each popup view by id once; an id missing from the inflated layout leaves that
     * field null.
     */
    public static class PopupViewHolder{
        public TextView nameView;
        public TextView emailView;
        public ImageView profileImage;
        public FrameLayout floatingLayout;
        public LinearLayout actionButtons;
        public ImageButton messageButton;

        public PopupViewHolder(View view){
            profileImage = (ImageView) view.findViewById(R.id.cropimgv_profile_image);
            nameView = (TextView) view.findViewById(R.id.tv_profile_name);
            emailView = (TextView) view.findViewById(R.id.tv_profile_email_id);
            floatingLayout = (FrameLayout) view.findViewById(R.id.floating_layout);
            actionButtons = (LinearLayout) view.findViewById(R.id.ll_action_btns);
            messageButton = (ImageButton) view.findViewById(R.id.imgbtn_action_msg);
        }

    }


    public PopupViewHolder holder;

    /**
     * Copied into the window's screenOrientation on each onCreateView, using ActivityInfo values.
     * The int default 0 is SCREEN_ORIENTATION_LANDSCAPE, so any other orientation must be set
     * before the view is created.
     */
    public int orientation;
    public int popupBottom;
    public int popupTop;
    public int popupRight;
    public int popupLeft;
    public int popupWidth;
    public int popupHeight;

    public QuickActionDialog(){
        new DecelerateInterpolator();
        new AccelerateInterpolator();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // When the fragment is detached, neither the transition override nor the superclass cancel
        // handling runs.
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
            super.onCancel(dialog);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME,R.style.QuickActionTheme
                );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        // The inflater is cloned with a themed context, so the popup layout resolves its
        // attributes from the dialog theme rather than from the activity's theme.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.Theme_Custom_Material_Dialog));
        View view = inflater.inflate(R.layout.profile_image_popup_dialog, container, false);

        holder = new PopupViewHolder(view);
        view.setTag(holder);
        WindowManager.LayoutParams windowLayoutParams = getDialog().getWindow().getAttributes();
        windowLayoutParams.gravity = Gravity.CENTER;
        windowLayoutParams.screenOrientation = orientation;
        getDialog().getWindow().setAttributes(windowLayoutParams);
        getResources().getDimension(R.dimen.quick_contact_profile_photo_size);
        DisplayMetrics metrics = new DisplayMetrics();

        getDialog().setCancelable(true);

        getDialog().getWindow().getDecorView().setOnTouchListener(outsideTouchListener);
        holder.floatingLayout.setOnTouchListener(outsideTouchListener);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
            super.onDismiss(dialog);
        }
    }

    public View.OnTouchListener outsideTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Example: for a view at screen (100, 200) sized 300 by 400, a touch at raw (150, 250)
            // is inside, so the method returns false and normal handling continues. A touch at x
            // 450 is outside, so it dismisses the dialog and consumes the event. The strict
            // comparisons also treat a touch exactly on the left or top edge as outside.
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            //Dismiss the dialog when the touch falls outside the view
            boolean isOustSideClicked = !(location[0]<Math.round(event.getRawX())&&Math.round(event.getRawX())<location[0] + v.getWidth()&&
                    location[1]<Math.round(event.getRawY())&& Math.round(event.getRawY())<location[1] + v.getHeight());
            if(isOustSideClicked){
                getActivity().overridePendingTransition(0,0);
                dismiss();
                return true;
            }
            return false;
        }
    };
}
