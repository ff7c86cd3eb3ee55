/*
 * Binds the fragment's swipe layout, list and progress bar fields from the inflated layout, and
 * nulls them again on unbind.
 */
package org.belrito.iris.fragments;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bt.btcloudvoice.R;

public class ConferenceParticipantsFragment_ViewBinding implements Unbinder {
  private ConferenceParticipantsFragment target;

  @UiThread
  public ConferenceParticipantsFragment_ViewBinding(ConferenceParticipantsFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or has another type; the quoted text
    // names the field in that error.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeContainer, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mConferenceParticipantsRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mConferenceParticipantsRecyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ConferenceParticipantsFragment target = this.target;
    // A second unbind throws, because the target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets later null checks in the fragment detect views that are gone.
    target.swipeRefreshLayout = null;
    target.mConferenceParticipantsRecyclerView = null;
    target.progressBar = null;
  }
}
