package fragments;

/**
 * Lists submitted form replies (records with submitted == 1), newest first. Everything else is
 * FragmentDraft's: the list built by InitList (a reply whose file no longer exists has its record
 * deleted and is not listed), the fragment_draft layout with its deleteBtn, delete, selectAll, and
 * a tap that loads the reply's form and opens it in the content fragment.
 */
public class FragmentSubmitted extends FragmentDraft {

    @Override
    int listedSubmitted() {
        return 1;
    }
}
