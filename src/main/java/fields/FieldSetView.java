/*
 * A titled group that inflates view_fieldset into itself and fills its inner layout with child
 * fields built from a list of Structure entries. Description, footer and help button are hidden
 * when their strings are empty, and the help button opens a popup with the help text. After the
 * children are built, the list of created views is handed to the fragment through Remove and then
 * Add.
 */
package fields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import classes.Structure;

import com.ebeeze.PRObeta2.R;

import fragments.FragmentContent;

import java.util.ArrayList;

import tooltip.ActionItem;
import tooltip.QuickAction;

public class FieldSetView extends LinearLayout {

    private TextView mTitleText;
    private TextView mDescText;
    private TextView mFooterText;
    private ImageButton mInfoButton;
    private Context mContext;
    private int mId;
    private LinearLayout layout;
    private FragmentContent mFragment;
    /**
     * Receives the views created by setFields and is then passed to mFragment.
     */
    private ArrayList<View> views = new ArrayList<View>();

    public FieldSetView(Context context) {
        super(context);
    }

    public FieldSetView(Context context, String title, String help, String description, String footer, ArrayList<Structure> elements, FragmentContent fragment, int id, int formId) {
        super(context);
        mContext = context;
        mFragment = fragment;
        mId = id;
        Init(title, help, description, footer, elements, formId);
    }

    public String getID() {
        return "" + mId;
    }

    /**
     * help, description and footer must be non-null, since each is compared with equals; an empty
     * string hides the matching view. mFragment must be set before Init because the element branch
     * calls it.
     */
    public void Init(String title, final String help, String description, String footer, ArrayList<Structure> elements, int formId) {

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_fieldset, this);
        setDrawingCacheEnabled(false);

        layout = (LinearLayout) findViewById(R.id.fieldsetContent_layout);

        mTitleText = (TextView) findViewById(R.id.fieldsetTitle);
        mTitleText.setText(title);

        mDescText = (TextView) findViewById(R.id.fieldset_Desc);
        if (description.equals(""))
            mDescText.setVisibility(View.GONE);
        else
            mDescText.setText(description);

        mFooterText = (TextView) findViewById(R.id.fieldset_footer);
        if (footer.equals(""))
            mFooterText.setVisibility(View.GONE);
        else
            mFooterText.setText(footer);

        mInfoButton = (ImageButton) findViewById(R.id.fieldset_helpButton);
        if (help.equals(""))
            mInfoButton.setVisibility(View.GONE);
        // The listener is attached even when the button is hidden. Each tap builds a new vertical
        // QuickAction holding one item with the help text, anchored to the tapped view.
        mInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionItem item = new ActionItem(1, help);
                QuickAction quickAction = new QuickAction(mContext, QuickAction.VERTICAL);
                quickAction.addActionItem(item);
                quickAction.show(v);
            }

        });

        // With null elements, no child fields are built and the fragment is not called.
        if (elements != null) {
            setFields(elements, formId);
            // views is passed to setFields first, and the fragment receives it only afterwards.
            mFragment.Remove(views);
            mFragment.Add(views);
        }


    }

    /**
     * A new Structure is made per call; it builds the fields into layout and records them in
     * views.
     */
    public void setFields(ArrayList<Structure> content, int formId) {
        Structure s = new Structure();
        // The inner layout and the views list are passed in. views is later handed to the
        // fragment.
        s.InitFields(mContext, content, layout, mFragment, views, formId);

    }
}
