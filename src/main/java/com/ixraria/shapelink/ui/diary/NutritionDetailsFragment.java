/*
 * Shows one nutrition entry in detail form: the item stored under "nutritionItem" in
 * BackgroundData goes into a single-row NotationListAdapter, and that row's view becomes the
 * fragment's view.
 */
package com.ixraria.shapelink.ui.diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.shared.ShapeLinkFragment;
import com.ixraria.shapelink.ui.streamlist.ItemView;
import com.ixraria.shapelink.ui.streamlist.NotationListAdapter;

public class NutritionDetailsFragment extends ShapeLinkFragment {

  private View detailView;

  @Override public View onCreateView(LayoutInflater inflater,
                                     ViewGroup container,
                                     Bundle savedInstanceState) {
    final NotationListAdapter adapter = new NotationListAdapter(getActivity(), ItemView.Details, false);
    adapter.add(BackgroundData.get("nutritionItem"));
    // Passes any earlier detailView back as the convertView argument.
    detailView = adapter.getView(0, detailView, container);
    return detailView;
  }
}
