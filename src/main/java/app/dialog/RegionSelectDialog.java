/*
 * Lets the user pick one server region from AppMain.regionList and reports the chosen region code
 * to the hosting activity. onAttach captures the activity as the RegionListener. onCreateView
 * fills up to two radio buttons from the list and wires Cancel and Confirm. Confirm reads the
 * checked button's tag back through a per-view lookup cache. The cache is emptied in onDestroyView
 * so that lookups do not return views from a destroyed layout.
 */
package app.dialog;

import rpl.vircarda.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.webservices.VircardaServerInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;
import java.util.Objects;

public final class RegionSelectDialog extends DialogFragment {
    public static final Companion companion = new Companion(null);
    private RegionListener listener;
    private HashMap viewCache;

    public interface RegionListener {
        void onRegionSelected(String regionCode);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If getActivity() is not a RegionListener, the cast fails and is only logged. The listener then
            // stays null, so Confirm just dismisses.
            this.listener = (RegionListener) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(rpl.vircarda.R.layout.dialog_region_select, container);
        // With no regions there is nothing to pick, but Cancel and Confirm still get their click
        // handlers.
        if (AppMain.regionList == null || AppMain.regionList.isEmpty()) {
            bindButtons(view);
            return view;
        }
        int i = 0;
        // Every region is passed on, but bindRegionButton acts only on positions 0 and 1, so a
        // third or later region is never shown.
        for (VircardaServerInfo vircardaServerInfo : AppMain.regionList) {
            bindRegionButton(view, i, vircardaServerInfo);
            i++;
        }
        bindButtons(view);
        return view;
    }

    /**
     * Position 0 fills select_region_radio_1 and position 1 fills select_region_radio_2; any other
     * position is silently ignored.
     */
    private final void bindRegionButton(View view, int i, VircardaServerInfo vircardaServerInfo) {
        if (i == 0) {
            RadioButton radioButton = view.findViewById(R.id.select_region_radio_1);
            configureRadioButton(radioButton, vircardaServerInfo);
        } else if (i == 1) {
            RadioButton radioButton2 = view.findViewById(R.id.select_region_radio_2);
            configureRadioButton(radioButton2, vircardaServerInfo);
        }
    }

    private final void configureRadioButton(RadioButton radioButton, VircardaServerInfo vircardaServerInfo) {
        // The label falls back to regionCode when regionDisplayName is null, so a region without a
        // display name shows its raw code.
        CharSequence charSequence = vircardaServerInfo.regionDisplayName;
        if (charSequence == null) {
            charSequence = vircardaServerInfo.regionCode;
        }
        radioButton.setText(charSequence);
        // The dialog must be created with an arguments Bundle, since getString is called on it
        // directly.
        Bundle arguments = getArguments();
        // Pre-checks the region matching "selected-region-code" in getArguments(). When the key is absent,
        // only a null regionCode matches.
        radioButton.setChecked(Objects.equals(arguments.getString("selected-region-code"), vircardaServerInfo.regionCode));
        // The tag carries the region code that submitSelectedRegion reports later, via toString().
        radioButton.setTag(vircardaServerInfo.regionCode);
        radioButton.setVisibility(View.VISIBLE);
    }

    private final void bindButtons(View view) {
        view.findViewById(R.id.select_region_cancel).setOnClickListener(v -> {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        // Confirm goes through the static onSubmitClick, which only forwards to
        // submitSelectedRegion on this fragment.
        view.findViewById(R.id.select_region_confirm).setOnClickListener(v -> onSubmitClick(this));
    }

    /**
     * With no button checked, getCheckedRadioButtonId returns -1, so Confirm does nothing and the
     * dialog stays open. Otherwise the listener, if set, gets the tag string and the dialog is
     * dismissed.
     */
    private final void submitSelectedRegion() {
        RadioGroup radioGroup = (RadioGroup) findViewCached(R.id.select_region_radio_list);
        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        if (checkedRadioButtonId != -1) {
            // Searches inside the radio group for the checked id, reusing the group view already
            // held in the cache.
            View view = findViewCached(R.id.select_region_radio_list).findViewById(checkedRadioButtonId);
            RadioButton radioButton = (RadioButton) view;
            RegionListener regionListener = this.listener;
            if (regionListener != null) {
                regionListener.onRegionSelected(radioButton.getTag().toString());
            }
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    // Looks up a view of the fragment's root by id and caches it
    public View findViewCached(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // A cache hit returns at once. A lookup that found nothing stores null, so the next call
        // for that id searches again.
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View root = getView();
        // Returns null without caching while getView() is null.
        if (root == null) {
            return null;
        }
        View found = root.findViewById(i);
        this.viewCache.put(Integer.valueOf(i), found);
        return found;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops cached views so later lookups search getView() again.
        clearViewCache();
    }

    /**
     * Holds no state or methods; the public constructor taking a DefaultConstructorMarker just
     * delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Static entry point called by the Confirm click listener.
     */
    public static final void onSubmitClick(RegionSelectDialog dialog) {
        dialog.submitSelectedRegion();
    }
}
