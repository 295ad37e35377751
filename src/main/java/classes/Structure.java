/*
 * Describes a form as a tree of field descriptors and builds Android views from them. The base
 * class holds what every field shares (id, title, value, required flag, help, type); each nested
 * static subclass adds what one field kind needs, such as options, scale bounds or yes/no child
 * lists. InitFields walks a list of descriptors, picks a view class for each by instanceof checks,
 * tags the view with the field id, adds it to a LinearLayout, and records ordinary field views in
 * a caller list and in the fragment. Some kinds carry data but get no view in InitFields.
 */
package classes;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ebeeze.PRObeta2.R;

import fields.AddressView;
import fields.DateView;
import fields.DropDownView;
import fields.EmailView;
import fields.ImageSelectionView;
import fields.MultipleCheckBoxView;
import fields.NumberView;
import fields.ParagraphView;
import fields.PhoneView;
import fields.ReadOnlyView;
import fields.ScaleView;
import fields.SignatureView;
import fields.SingleCheckBoxView;
import fields.StringTextView;
import fields.SwitchView;

import fragments.FragmentContent;

import java.util.ArrayList;

public class Structure {
    private int id;
    private String title;
    private String value;
    /**
     * Boxed, so it can be null; InitFields unboxes it for single check boxes, so a null there
     * throws.
     */
    private Boolean required;
    private String help;
    /**
     * Number overrides the accessors for this, so on a Number instance this field stays unused.
     */
    private String type;

    /**
     * Child descriptors for grouped content; InitFields works from its structs argument and does
     * not read this field.
     */
    private ArrayList<Structure> structures;

    public Structure(){}
    /**
     * Sets only id, title and children; required, value, help and type stay null.
     */
    public Structure(int id, String title, ArrayList<Structure> structures){
        this.id = id;
        this.title = title;
        setStructures(structures);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public ArrayList<Structure> getStructures() {
        return structures;
    }

    public void setStructures(ArrayList<Structure> structures) {
        this.structures = structures;
    }

    /**
     * Uses only its arguments, not this instance's fields, and appends to layout in list order.
     * Each if below is independent rather than an else-if, so a descriptor whose class extends
     * another handled class matches both checks, and the later branch overwrites fieldView. For
     * example a User_Email first gets an EmailView from the Email branch and then a fresh
     * EmailView from its own branch. Keep a subclass's branch after its parent's if it must win.
     */
    public void InitFields(Context mContext, ArrayList<Structure> structs, LinearLayout layout, FragmentContent activity, ArrayList<View> views, int _form_id)
    {
        // One width-filling, content-height params object reused for every view added below.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Descriptors of kinds with no branch here, such as Divider, Image, Photo, Term,
        // RadioButtons and FieldSet, leave both views null and are skipped; FieldSet elements are
        // not visited.
        for (Structure structure : structs) {

            // Only Switch fills switchView. Every other field type fills fieldView.
            View fieldView = null;
            ViewGroup switchView = null;


            /*Scale*/
            if (structure instanceof Scale) {

                // The step is cast from double to int, dropping the fraction: a step of 2.7
                // becomes 2, and 0.5 becomes 0.
                fieldView = new ScaleView(mContext, structure.getTitle(), structure.getHelp(), ((Scale) structure).getScaleMin(), ((Scale) structure).getScaleMax(), (int) ((Scale) structure).getSteps(), ((Scale) structure).getLabelMin(), ((Scale) structure).getLabelMax(), structure.getId());

                // Tagging each view with its field id lets it be found later by tag; title rows
                // below use -1 instead.
                fieldView.setTag(structure.getId());
            }


            /*Email*/
            if (structure instanceof Email) {
                // Also reached for User_Email and its own branch below replaces this view; the
                // stored value is passed in with the form id.
                fieldView = new EmailView(mContext, structure.getTitle(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*User email*/
            if (structure instanceof User_Email) {
                // Runs after the Email branch for the same object, so this view replaces the one
                // made there.
                fieldView = new EmailView(mContext, structure.getTitle(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*Date*/
            if (structure instanceof DateSelector) {
                // Needs the hosting activity, taken from the fragment, not just a context.
                fieldView = new DateView(mContext, structure.getTitle(), structure.getHelp(), structure.getRequired(), activity.getActivity(), structure.getId(), _form_id);
                fieldView.setTag(structure.getId());
            }

            /*Address*/
            if (structure instanceof Address) {
                fieldView = new AddressView(mContext, structure.getTitle(), structure.getHelp(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*User Address*/
            if (structure instanceof User_Address) {
                // Replaces the AddressView already made by the Address branch, since User_Address
                // extends Address.
                fieldView = new AddressView(mContext, structure.getTitle(), structure.getHelp(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*Paragraph*/
            if (structure instanceof Paragraph) {
                fieldView = new ParagraphView(mContext, structure.getTitle(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*String Text*/
            if (structure instanceof Text) {
                // Passes the length limit, which stays 0 unless setLength was called, because the
                // Text constructor does not set it.
                fieldView = new StringTextView(mContext, structure.getTitle(), ((Text) structure).getLength(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*User First Name*/
            if (structure instanceof User_First_Name) {
                // Since this class extends Text, the Text branch has already run; this replaces
                // that view with one built without the length argument.
                fieldView = new StringTextView(mContext, structure.getTitle(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*User Last Name*/
            if (structure instanceof User_Last_Name) {
                fieldView = new StringTextView(mContext, structure.getTitle(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*Image*/
            if (structure instanceof ImageForm) {
                // Matches only ImageForm; Image and Photo descriptors are not handled here.
                fieldView = new ImageSelectionView(mContext, structure.getTitle(), structure.getId(), _form_id);
                fieldView.setTag(structure.getId());
            }

            /*User Gender*/
            if (structure instanceof User_Gender) {
                // The gender choices come from the array field and go into the same dropdown view
                // used for DropDown.
                fieldView = new DropDownView(mContext, structure.getTitle(), ((User_Gender)structure).getArray(), structure.getRequired(), structure.getId(), activity.getActivity(), structure.getType(), _form_id);
                fieldView.setTag(structure.getId());
            }

            /*User Birth Date*/
            if (structure instanceof User_Birth_Date) {
                // Built exactly as a DateSelector field; the stored value is not passed to the
                // view.
                fieldView = new DateView(mContext, structure.getTitle(), structure.getHelp(), structure.getRequired(), activity.getActivity(), structure.getId(), _form_id);
                fieldView.setTag(structure.getId());
            }

            /*Number*/
            if (structure instanceof Number) {
                // getType here returns the overriding number_type field, not the base type.
                fieldView = new NumberView(mContext, structure.getTitle(), structure.getHelp(), structure.getType(), ((Number) structure).getFormat(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*Signature*/
            if (structure instanceof Signature) {
                // Takes the hosting activity as well as the context.
                fieldView = new SignatureView(mContext, structure.getTitle(), activity.getActivity(), structure.getId(), structure.getRequired(), _form_id);
                fieldView.setTag(structure.getId());
            }

            /*Phone*/
            if (structure instanceof Phone) {
                fieldView = new PhoneView(mContext, structure.getTitle(), structure.getHelp(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*User Phone*/
            if (structure instanceof User_Phone) {
                // Replaces the PhoneView made by the Phone branch, since User_Phone extends Phone.
                fieldView = new PhoneView(mContext, structure.getTitle(), structure.getHelp(), structure.getRequired(), structure.getId(), _form_id, structure.getValue());
                fieldView.setTag(structure.getId());
            }

            /*ReadOnly*/
            if (structure instanceof ReadOnly) {
                // Receives only the title and form id; required, value and help are ignored.
                fieldView = new ReadOnlyView(mContext, structure.getTitle(), _form_id);
                fieldView.setTag(structure.getId());
            }

            /*Check Boxes*/
            if (structure instanceof CheckBoxes) {
                // More than one option gives a multi-select view; one or zero options gives a
                // single box. The options list must be non-null, since size() is called on it.
                if (((CheckBoxes) structure).getOptions().size() > 1) {
                    fieldView = new MultipleCheckBoxView(mContext, structure.getTitle(), ((CheckBoxes) structure).getOptions(), structure.getRequired(), structure.getId(), activity.getActivity(), _form_id);
                } else {
                    // A single box also gets a separate title row inserted before it below.
                    fieldView = new SingleCheckBoxView(mContext, structure.getId(), structure.getTitle(), ((CheckBoxes) structure).getOptions(), structure.getRequired(), _form_id);
                }
                fieldView.setTag(structure.getId());
            }

            /*Dropdown*/
            if (structure instanceof DropDown) {
                // Passes the base type string and the option list; the help text is not passed.
                fieldView = new DropDownView(mContext, structure.getTitle(), ((DropDown) structure).getOptions(), structure.getRequired(), structure.getId(), activity.getActivity(), structure.getType(), _form_id);
                fieldView.setTag(structure.getId());
            }

            /*Switch*/
            if (structure instanceof Switch) {
                // Gets the fragment itself, not its activity, plus the yes and no child lists.
                switchView = new SwitchView(mContext, structure.getTitle(), ((Switch)structure).getYes(), ((Switch)structure).getNo(), structure.getRequired(), activity, structure.getId(), _form_id);
                switchView.setTag(structure.getId());
            }

            // A switch is added to the layout but not to views or the fragment's current views.
            if (switchView != null) {
                switchView.setLayoutParams(lp);
                layout.addView(switchView);
            }
            if (fieldView != null) {
                fieldView.setLayoutParams(lp);

                // A scale gets a title row above it, a read-only view with a top-line background
                // and half the cell height as its minimum.
                if (fieldView instanceof ScaleView) {
                    ReadOnlyView rv = new ReadOnlyView(mContext, ((ScaleView) fieldView).getTitle(), _form_id);
                    rv.setBackgroundResource(R.drawable.textlines_top);
                    rv.setLayoutParams(lp);
                    rv.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.cellheight) / 2);
                    // Tag -1 marks this as a label row, never a field id.
                    rv.setTag(-1);
                    int padding = mContext.getResources().getDimensionPixelSize(R.dimen.paddig_def);
                    rv.setPadding(padding, 0, padding, 0);
                    layout.addView(rv);
                }
                if (fieldView instanceof SingleCheckBoxView) {
                    ReadOnlyView rv = new ReadOnlyView(mContext, structure.getTitle(), _form_id);
                    rv.setLayoutParams(lp);
                    rv.setBackgroundResource(R.drawable.textlines_top);
                    rv.setTag(-1);
                    rv.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.cellheight) / 2);
                    int padding = mContext.getResources().getDimensionPixelSize(R.dimen.paddig_def);
                    rv.setPadding(padding, 0, padding, 0);
                    // Unboxes required, so a single check box descriptor must have it set; when
                    // true the hint text takes the required colour.
                    if (structure.getRequired()) {
                        rv.setHintTextColor(ContextCompat.getColor(mContext, R.color.required_text));
                    }
                    layout.addView(rv);
                }
                // Added after any title row, so the label sits directly above its field.
                layout.addView(fieldView);
                // With a null list the view still appears in the layout but is neither returned to
                // the caller nor registered with the fragment.
                if (views != null) {
                    views.add(fieldView);
                    activity.AddCurrentView(fieldView);
                }
            }
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A marker type with no fields of its own; InitFields builds no view for it.
     */
    public static class Divider extends Structure {}

    /**
     * Carries only an id and title; its view shows the title alone.
     */
    public static class ReadOnly extends Structure {
        public ReadOnly(){};
        public ReadOnly(int id, String title){
            this.setId(id);
            this.setTitle(title);
        }
    }

    /**
     * A yes/no field whose two lists hold the child descriptors for each answer, handed to
     * SwitchView.
     */
    public static class Switch extends Structure {
        private ArrayList<Structure> yes;
        private ArrayList<Structure> no;

        public Switch(){}
        public Switch(int id, String title, ArrayList<Structure> yes, ArrayList<Structure> no, Boolean required){
            this.setId(id);
            this.setTitle(title);
            setYes(yes);
            setNo(no);
            this.setRequired(required);
        }

        public ArrayList<Structure> getYes() {
            return yes;
        }

        public void setYes(ArrayList<Structure> yes) {
            this.yes = yes;
        }

        public ArrayList<Structure> getNo() {
            return no;
        }

        public void setNo(ArrayList<Structure> no) {
            this.no = no;
        }
    }

    /**
     * Not handled by InitFields, which renders ImageForm instead.
     */
    public static class Image extends Structure
    {
        public Image(){}
        public Image(int id, String title, Boolean required){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
        }
    }

    /**
     * Not handled by InitFields either.
     */
    public static class Photo extends Structure
    {
        public Photo(){}
        public Photo(int id, String title, Boolean required){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
        }
    }

    /**
     * Its view is built from title, id and required flag only.
     */
    public static class Signature extends Structure
    {
        public Signature(){}
        public Signature(int id, String title, Boolean required){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
        }
    }

    /**
     * Describes a numeric scale: integer bounds, a step and a text label for each end.
     */
    public static class Scale extends Structure
    {
        private int scalemin;
        private int scalemax;
        /**
         * Stored as a double but truncated to int when the view is built.
         */
        private double step;
        private String labelmin;
        private String labelmax;

        public Scale(){}
        public Scale(int id, String title, String help, int scalemin, int scalemax, double step, String labelmin, String labelmax, Boolean required){
            this.setId(id);
            this.setTitle(title);
            this.setHelp(help);
            this.setScaleMin(scalemin);
            this.setScaleMax(scalemax);
            this.setSteps(step);
            this.setLabelMin(labelmin);
            this.setLabelMax(labelmax);
            this.setRequired(required);
        }

        public int getScaleMin() { return scalemin; }

        public void setScaleMin(int scalemin) { this.scalemin = scalemin; }

        public int getScaleMax() { return scalemax; }

        public void setScaleMax(int scalemax) { this.scalemax = scalemax;}

        public double getSteps() { return step; }

        public void setSteps(double step) { this.step = step; }

        public String getLabelMin() { return labelmin; }

        public void setLabelMin(String labelmin) { this.labelmin = labelmin;}

        public String getLabelMax() { return labelmax; }

        public void setLabelMax(String labelmax) { this.labelmax = labelmax;}
    }

    /**
     * Text block with body, description and footer; InitFields builds no view for it.
     */
    public static class Term extends Structure
    {
        private String body;
        private String description;
        private String footer;

        /**
         * The only constructor, and it never sets an id, so id stays 0.
         */
        public Term(String title, Boolean required, String body, String help, String description, String footer)
        {
            this.setTitle(title);
            this.setRequired(required);
            this.setBody(body);
            this.setHelp(help);
            this.setDescription(description);
            this.setFooter(footer);
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getFooter() {
            return footer;
        }

        public void setFooter(String footer) {
            this.footer = footer;
        }
    }

    /**
     * Free-text field with an optional length limit.
     */
    public static class Text extends Structure
    {
        /**
         * Zero unless setLength is called; neither constructor sets it.
         */
        private int length;

        public Text(){}
        public Text(int id, String title, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setValue(value);
            this.setRequired(required);

        }

        public int getLength() {
            return length;
        }

        public void setLength(int limit) {
            this.length = limit;
        }
    }

    /**
     * Subclass of Text, so InitFields also sends it through the Text branch first.
     */
    public static class User_First_Name extends Text
    {
        public User_First_Name(){}
        public User_First_Name(int id, String title, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
            this.setValue(value);
        }
    }

    public static class User_Last_Name extends Text
    {
        public User_Last_Name(){}
        public User_Last_Name(int id, String title, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
            this.setValue(value);
        }
    }

    /**
     * Numeric field with a kind and a format string, both passed to NumberView.
     */
    public static class Number extends Structure
    {
        /**
         * Holds the kind in place of the base type field, through the overridden accessors below.
         */
        private String number_type;
        private String format;

        public Number(){}
        public Number(int id, String title, String number_type, String format, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setValue(value);
            this.setType(number_type);
            this.setFormat(format);
            this.setRequired(required);
        }

        /**
         * Any caller using getType on a Number gets number_type, including InitFields.
         */
        @Override
        public String getType() {
            return number_type;
        }

        @Override
        public void setType(String number_type) {
            this.number_type = number_type;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }

    /**
     * Gender choice whose options come from the array field.
     */
    public static class User_Gender extends Structure
    {
        private ArrayList<String> array;

        public User_Gender(){}

        /**
         * Takes title before id, unlike most constructors here.
         */
        public User_Gender(String title, int id, ArrayList<String> array, Boolean required) {
            this.setTitle(title);
            this.setId(id);
            this.setArray(array);
            this.setRequired(required);
        }

        public ArrayList<String> getArray() {
            return array;
        }

        public void setArray(ArrayList<String> array) {
            this.array = array;
        }
    }

    /**
     * Birth date field, rendered like DateSelector.
     */
    public static class User_Birth_Date extends Structure
    {
        public User_Birth_Date(){}
        /**
         * Title comes before id; the stored value is set but not passed to the view.
         */
        public User_Birth_Date(String title, int id, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
            this.setValue(value);
        }
    }

    /**
     * The image kind that InitFields renders, with an ImageSelectionView.
     */
    public static class ImageForm extends Structure
    {
        public ImageForm(){}
        public ImageForm(int id, String title, Boolean required){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
        }
    }

    /**
     * Subclass of Address, so both Address checks in InitFields match it.
     */
    public static class User_Address extends Address
    {
        public User_Address(){}
        public User_Address(int id, String title, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
            this.setValue(value);
        }
    }

    /**
     * Subclass of Phone, so both Phone checks in InitFields match it.
     */
    public static class User_Phone extends Phone
    {
        public User_Phone(){}
        public User_Phone(int id, String title, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
            this.setValue(value);
        }
    }

    /**
     * Subclass of Email, so both Email checks in InitFields match it.
     */
    public static class User_Email extends Email
    {
        public User_Email(){}
        public User_Email(int id, String title, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
            this.setValue(value);
        }
    }

    /**
     * Date field; its constructor sets no value.
     */
    public static class DateSelector extends Structure
    {
        public DateSelector(){}
        public DateSelector(int id, String title, Boolean required)
        {
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
        }
    }

    /**
     * Multi-line text field built with its stored value.
     */
    public static class Paragraph extends Structure
    {
        public Paragraph(){}
        public Paragraph(int id, String title, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
            this.setValue(value);
        }
    }

    /**
     * Holds options but gets no view in InitFields.
     */
    public static class RadioButtons extends Structure
    {
        private ArrayList<String> options;

        public RadioButtons(){}
        public RadioButtons(int id, String title, ArrayList<String> options, Boolean required){
            this.setId(id);
            this.setTitle(title);
            this.setOptions(options);
            this.setRequired(required);
        }

        public ArrayList<String> getOptions() {
            return options;
        }

        public void setOptions(ArrayList<String> options) {
            this.options = options;
        }
    }

    /**
     * Option count decides between a single box and a multi-select view in InitFields.
     */
    public static class CheckBoxes extends Structure
    {
        private ArrayList<String> options;

        public CheckBoxes() {}

        public CheckBoxes(int id, String title, ArrayList<String> options, Boolean required){
            this.setId(id);
            this.setTitle(title);
            this.setOptions(options);
            this.setRequired(required);
        }

        public ArrayList<String> getOptions() {
            return options;
        }

        public void setOptions(ArrayList<String> choices) {
            this.options = choices;
        }
    }

    /**
     * Phone field; User_Phone extends it.
     */
    public static class Phone extends Structure
    {
        public Phone(){}
        public Phone(int id, String title, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
            this.setValue(value);
        }
    }

    /**
     * Groups child descriptors in elements, with description and footer text; InitFields does not
     * render it or its children.
     */
    public static class FieldSet extends Structure
    {
        private ArrayList<Structure> elements;
        private String description;
        private String footer;

        public FieldSet(){}
        public FieldSet(int id, String title, String help, String description, String footer, ArrayList<Structure> elements){
            this.setId(id);
            this.setTitle(title);
            this.setHelp(help);
            this.setDescription(description);
            this.setFooter(footer);
            this.setElements(elements);
        }

        public ArrayList<Structure> getElements() {
            return elements;
        }

        public void setElements(ArrayList<Structure> elements) {
            this.elements = elements;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getFooter() {
            return footer;
        }

        public void setFooter(String footer) {
            this.footer = footer;
        }
    }

    /**
     * Choice list whose type string is passed to DropDownView.
     */
    public static class DropDown extends Structure
    {
        private ArrayList<String> options;

        public DropDown(){}
        /**
         * Help is stored but InitFields does not pass it to the view.
         */
        public DropDown(int id, String title, String help, ArrayList<String> options, Boolean required, String type){
            this.setId(id);
            this.setTitle(title);
            this.setHelp(help);
            this.setOptions(options);
            this.setRequired(required);
            this.setType(type);
        }

        public ArrayList<String> getOptions() {
            return options;
        }

        public void setOptions(ArrayList<String> options) {
            this.options = options;
        }
    }

    /**
     * Address field; User_Address extends it.
     */
    public static class Address extends Structure
    {
        public Address(){}
        public Address(int id, String title, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
            this.setValue(value);
        }
    }

    /**
     * Email field; User_Email extends it.
     */
    public static class Email extends Structure
    {
        public Email(){}
        public Email(int id, String title, Boolean required, String value){
            this.setId(id);
            this.setTitle(title);
            this.setRequired(required);
            this.setValue(value);
        }
    }
}
