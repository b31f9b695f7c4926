/*
 * A base for the screens that show one message. Its nested fragment inflates the detail layout and
 * fills the "from" and "to" lines from the SecureMessage in its arguments. MessageUtils formats
 * the sender and recipient names, using the host activity as context.
 */
package com.taldavo.android.member.activity.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.util.MessageUtils;

/**
 * Base of the screens that show one secure message.
 */
public abstract class AbstractMessageDetailActivity extends BaseApplicationFragmentActivity {

    /**
     * Shows the sender and the recipients of the message passed in the argument "message".
     */
    public abstract static class MessageDetailFragment extends TrackingFragment {

        /**
         * The argument key the fragment reads. Whoever creates the fragment must store the message
         * under this exact name.
         */
        private static final String MESSAGE = "message";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is inflated with attachToRoot false because the fragment manager attaches
            // the returned view to the container itself.
            View view = inflater.inflate(R.layout.message_detail, container, false);
            // getArguments() is used directly, so an arguments bundle must be set before the view
            // is created.
            SecureMessage message = getArguments().getParcelable(MESSAGE);
            ((TextView) view.findViewById(R.id.message_detail_from)).setText(getString(R.string.message_detail_from,
                    MessageUtils.getSenderNameFormattedForMailbox(getActivity(), message)));
            ((TextView) view.findViewById(R.id.message_detail_to)).setText(getString(R.string.message_detail_to,
                    MessageUtils.getRecipientNamesFormattedForMailbox(getActivity(), message)));
            return view;
        }
    }
}
