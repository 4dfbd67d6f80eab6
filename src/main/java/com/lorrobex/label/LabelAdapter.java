/*
 * Backs a list view for LabelListActivity with its own list of labels, kept sorted by name when
 * items are added. Each row shows the name, its upper-cased first letter and a type icon.
 * V1-encrypted labels also show an alert button wired to the activity's migrate listener, with the
 * label's position as the view tag. Lookup and removal match by exact name. Only removeAll
 * notifies the view, so callers of clear, add, replaceAll and remove must call
 * notifyDataSetChanged themselves.
 */
package com.lorrobex.label;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.app.LabelListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LabelAdapter extends BaseAdapter {

    private LabelListActivity activity;


    private List<Label> labels;
    private LayoutInflater inflater;

    public LabelAdapter(Context context, LabelListActivity activity) {
        this.activity = activity;
        this.labels = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Linear scan that returns the first case-sensitive name match, or null if none matches.
     */
    public Label findByLabel(String labelString) {
        Label label = null;

        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).getLabel().equals(labelString)) {
                label = labels.get(i);
                break;
            }
        }

        return label;
    }

    public void clear() {
        this.labels = new ArrayList<>();
    }

    public void add(Label label) {
        if (labels != null) {
            labels.add(label);
        }

        // The whole list is re-sorted after every add, so the list stays in name order without a
        // sorted insert.
        Collections.sort(labels);
    }

    /**
     * The list is copied, so later changes to the caller's list do not show here. A null argument
     * leaves the current list. No sort is done here, so the given order is kept.
     */
    public void replaceAll(List<Label> labels) {
        if (labels != null) {
            this.labels = new ArrayList<>(labels);
        }
    }

    /**
     * Removes the first entry with an equal name, not the same object. Duplicate names therefore
     * lose only one entry per call.
     */
    public void remove(Label label) {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).getLabel().equals(label.getLabel())) {
                labels.remove(i);
                break;
            }
        }
    }

    public void removeAll(List<Label> labels) {
        for (Label label : labels) {
            this.remove(label);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items before it are removed or
        // inserted.
        return position;
    }

    /**
     * Overwritten on every getView call and returned immediately. It carries no state between
     * rows.
     */
    private LinearLayout rowView;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Label label = labels.get(position);

        if (convertView == null) {
            rowView = (LinearLayout) inflater.inflate(R.layout.row_label, parent, false);
        } else {
            rowView = (LinearLayout) convertView;
        }

        TextView labelString = (TextView) rowView.findViewById(R.id.contactLabel);
        labelString.setText(label.getLabel());

        TextView initialsView = (TextView) rowView.findViewById(R.id.eventBadgeLetter);
        // Takes the first character of the name, so names must be non-empty or charAt(0) throws.
        String initials = String.valueOf(label.getLabel().charAt(0)).toUpperCase();
        initialsView.setText(initials);

        View alertButton =  rowView.findViewById(R.id.encAlertButton);

        if (label.getEncryptionType().equals(Label.EncryptionType.V1.name())) {
            alertButton.setVisibility(View.VISIBLE);
            // The position in the tag tells the shared migrate listener which label was clicked.
            // It is cleared otherwise because recycled rows keep their old tag.
            alertButton.setTag(label.getPosition());
            alertButton.setOnClickListener(activity.getMigrateClickListener());
        } else {
            alertButton.setVisibility(View.INVISIBLE);
            alertButton.setTag(null);
        }

        ImageView typeImage =  (ImageView) rowView.findViewById(R.id.imageViewType);
        if (label.getLabelType().equals(Label.LabelType.PASS.name())) {
            typeImage.setImageResource(R.drawable.password_grey_48);
        } else if (label.getLabelType().equals(Label.LabelType.CARD.name())) {
            typeImage.setImageResource(R.drawable.ic_credit_card_grey600_24dp);
        }

        return rowView;
    }


}
