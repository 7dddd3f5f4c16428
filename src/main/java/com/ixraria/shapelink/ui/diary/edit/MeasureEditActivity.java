/*
 * Edits the body measurements of one diary notation: the activity hosts a single MeasureFragment
 * and routes both the title-bar Save action and the back-key save flow of
 * SaveHelperShapeLinkActivity to it. The fragment keeps the notation being edited in
 * BackgroundData under "background_measure_notation". That notation is either fetched by the "id"
 * extra or created new for the "date" extra, and the list of measure points is loaded alongside
 * it. Once both are present, the fragment builds one input row per measure point, prefilled from
 * the notation. prepareSave copies the rows back into the notation's "measures" list, and onSave
 * then saves the notation, or deletes it when no row holds a value.
 */
package com.ixraria.shapelink.ui.diary.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.primitives.Floats;
import com.ixraria.shapelink.logic.model.Measure;
import com.ixraria.shapelink.logic.model.MeasureNotation;
import com.ixraria.shapelink.logic.model.Measurement;
import com.ixraria.shapelink.logic.model.Model;
import com.ixraria.shapelink.logic.model.S;
import com.ixraria.shapelink.logic.request.ModelListener;
import com.ixraria.shapelink.logic.request.diary.DeleteNotationRequest;
import com.ixraria.shapelink.logic.request.diary.GetMeasurePointsRequest;
import com.ixraria.shapelink.logic.request.diary.GetNotationRequest;
import com.ixraria.shapelink.logic.request.diary.SaveNotationRequest;
import com.ixraria.shapelink.ui.TwiikTitleBar;
import com.ixraria.shapelink.ui.diary.edit.workout.BackgroundData;
import com.ixraria.shapelink.ui.settings.SettingsActivity;
import com.ixraria.shapelink.ui.shared.ShapeLinkFragment;
import com.ixraria.shapelink.ui.util.Utilities;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.twiik.twiikapp.R;

import org.joda.time.DateTime;

public class MeasureEditActivity extends SaveHelperShapeLinkActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_framelayout_activity);

		final TwiikTitleBar titleBar = (TwiikTitleBar) findViewById(R.id.twiik_title_bar);
		titleBar.setBackFinishes(this);


		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, so adding here would stack a second one in the container.
		if (savedInstanceState == null) {



			Bundle bundle = new Bundle();
			// The id names an existing notation to edit; without it the fragment starts a new
			// notation for the given date.
			bundle.putString("id", getIntent().getStringExtra("id"));
			bundle.putString("date", getIntent().getStringExtra("date"));

			final MeasureFragment fragment = new MeasureFragment();
			fragment.setArguments(bundle);


			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}

		TwiikTitleBar.MenuItem menuItem = new TwiikTitleBar.MenuItem(getString(R.string.Save), new Runnable() {
			@Override
			public void run() {
				// save() runs prepareSave before onSave, because onSave reads the list that
				// prepareSave builds.
				getFragment().save();
			}
		});
		titleBar.addMenuItem(menuItem, this);




	}

	private MeasureFragment getFragment() {

		return (MeasureFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

	}

	@Override
	protected void onSave() {
		// Delegates to the fragment, whose onSave relies on the list that prepareSave last built.
		getFragment().onSave();

	}

	@Override
	protected Model getCurrentModel() {
		// prepareSave first writes the row inputs into the shared notation, so the returned model
		// reflects what is on screen when the base class compares it with its snapshot.
		getFragment().prepareSave();
		return getFragment().getModel();

	}


	public static class MeasureFragment extends ShapeLinkFragment {
		private LayoutInflater inflater;
		private ViewGroup container;
		private View rootView;
		private List<Model> measureModels;
		final MeasureNotation measureNotation = S.Notation.Measure;
		final Measure measure = measureNotation.Measure;
		final Measurement Measurement = measureNotation.Measurement;
		private Map<String, String> measureNames = new HashMap<>();
		private List<Model> modelList;
		private List<String> deleteList;
		/**
		 * One holder per measure point row, in the same order as the rows in container; rebuilt by
		 * onReadyToCreate.
		 */
		List<Holder> holders = new ArrayList<>();
		/**
		 * Measurements built by the latest prepareSave and read by onSave; null until prepareSave
		 * first runs.
		 */
		private ArrayList<Model> list;
		private View progress;
		private View content;
		private Spinner selectSpinner;
		/**
		 * Row filter: 0 shows entered values only, 1 shows rows that are entered or have a recent
		 * value, 2 shows all rows; matches the spinner position.
		 */
		int currentShow = 0;
		private ArrayAdapter<Model> arrayAdapter;

		public void save() {
			prepareSave();
			onSave();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Stores the current inputs in the shared notation, because onCreateView skips
			// reloading the notation when there is saved state.
			prepareSave();
		}

		/**
		 * Save applicable things to the model from the view before saving to API
		 */

		public void prepareSave() {
			// Rebuilt from scratch on each call, so a row cleared since the last call drops out.
			list = new ArrayList<>();
			for (Holder holder : holders) {
				Model model = new Model();
				model.put("measure_id", holder.measure.getString("id"));
				model.put("comment", holder.inputComment.getText().toString());

				// tryParse returns null for empty or non-numeric input instead of throwing.
				Float value = Floats.tryParse(holder.inputValue.getText().toString());

				if(value != null) {
					// The input is in the user's display unit; the converted API value comes back
					// under "value" of the returned model.
					Model tempModel = Utilities.convertUnitForAPI(getActivity(), value, SettingsActivity.UNIT_MEASURES);
					value = tempModel.getFloat("value");
				}

				model.put("value", value);
				model.put("measure", holder.measure.getString("name"));
				// Only values above zero are kept, with -1 as the fallback when no value is read,
				// so a cleared or zero row is left out of the notation.
				if (model.getFloat("value", -1f) > 0)
					list.add(model);
			}

			Model model = BackgroundData.get("background_measure_notation");
			if(model != null) {
				// Replaces the whole measures list rather than merging into it.
				model.put("measures", list);
			}
		}


		/**
		 * Needs prepareSave to have run first, because list is read without a null check; does
		 * nothing when no notation is held.
		 */
		private void onSave() {
			final Model notation = BackgroundData.get("background_measure_notation");
			if(notation == null)
				return;

			// No measurement left: a stored notation (one with an id) is deleted through the API,
			// while a new one is simply discarded.
			if (list.size() == 0) {
				if (notation.getString("id") != null) {
					getShapeLinkManager().execute(new DeleteNotationRequest(notation), new ModelListener() {
						@Override
						public void onRequestSuccess(Model model) {
							getActivity().finish();
							BackgroundData.put("background_measure_notation", null);
						}

						@Override
						public void onRequestFailure(SpiceException error) {
							Toast.makeText(getActivity(), getString(R.string.Error) + ": " + getString(R.string.Could_not_delete_notification), Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					getActivity().finish();
					BackgroundData.put("background_measure_notation", null);
				}
			} else
			{
				// The flag is sent with the full measures list from prepareSave, which holds every
				// measurement kept, not only the changed ones.
				notation.put("delete_all_measurements", "true");
				getShapeLinkManager().execute(new SaveNotationRequest(notation), new ModelListener() {
					@Override
					public void onRequestSuccess(Model model) {
						// The activity finishes only after the save banner closes.
						Utilities.showSaveBanner(getActivity(), new Utilities.BannerClose() {
							@Override
							public void onBannerClose() {
								getActivity().finish();
							}
						});
					}

					@Override
					public void onRequestFailure(SpiceException error) {
						error.printStackTrace();
						Toast.makeText(getActivity(), R.string.connection_error_title, Toast.LENGTH_SHORT).show();

					}
				});
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			this.inflater = inflater;
			setHasOptionsMenu(true);
			rootView = inflater.inflate(R.layout.measure_edit_fragment, container, false);
			this.container = (ViewGroup) rootView.findViewById(R.id.container);

			// After recreation the notation is already in BackgroundData, so only the measure
			// points are fetched again.
			if (savedInstanceState == null) {
				Bundle bundle = getArguments();
				String id = bundle.getString("id");

				// load the existing notation
				if (id != null) {
					// ALWAYS_EXPIRED makes RoboSpice skip any cached copy, so editing starts from
					// the notation as stored.
					GetNotationRequest getNotationRequest = (GetNotationRequest) new GetNotationRequest("measure", id).setExpire(DurationInMillis.ALWAYS_EXPIRED);

					getShapeLinkManager().loadOnce(getNotationRequest, new ModelListener() {
						@Override
						public void onRequestSuccess(Model model) {
							BackgroundData.put("background_measure_notation", model);
							// checkReady passes only once the measure points have arrived too;
							// whichever request finishes last builds the rows.
							checkReady();
						}

						@Override
						public void onRequestFailure(SpiceException e) {
							e.printStackTrace();
							Toast.makeText(getActivity(), R.string.connection_error_title, Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}
					});
				} else {

					// A new notation has no id, which onSave uses to tell it apart from a stored
					// one; checkReady is left to the measure points callback.
					Model model = new Model();
					model.put("notation_type", "measure");
					model.put("date",getArguments().getString("date"));
					BackgroundData.put("background_measure_notation", model);
				}
			}


			content = rootView.findViewById(R.id.content);
			progress = rootView.findViewById(R.id.progress);
			selectSpinner = (Spinner)rootView.findViewById(R.id.selectSpinner);
			// Spinner positions 0, 1 and 2 are the setShow modes.
			String[] options = {
					getResources().getString(R.string.Entered),
					getResources().getString(R.string.Recent),
					getResources().getString(R.string.All)};
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.action_dropdown_item,options);
			selectSpinner.setAdapter(adapter);
			selectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					// Can run before any rows exist; setShow then only records the mode.
					setShow(i);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});

			// Content stays hidden until checkReady sees both the notation and the measure points.
			progress.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
			getShapeLinkManager().loadOnce(new GetMeasurePointsRequest(), new ModelListener() {
				@Override
				public void onRequestSuccess(Model model) {
					measureModels = model.getModelList("result");
					// put the measure names into a map
					for (Model m : measureModels) {
						measureNames.put(m.getString("id"), m.getString("name"));
					}
					checkReady();
				}

				@Override
				public void onRequestFailure(SpiceException e) {
					Toast.makeText(getActivity(), R.string.connection_error_title, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			});

			return rootView;
		}

		public void checkReady() {
			Model model = BackgroundData.get("background_measure_notation");
			// Each load callback calls this, and only the later of the two finds both values set.
			if (measureModels != null && model != null) {
				progress.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				onReadyToCreate();
			}
		}

		public void onReadyToCreate() {
			Model model = BackgroundData.get("background_measure_notation");
			// Measurements already in the notation; after recreation these are the ones
			// prepareSave wrote, not the server's.
			modelList = model.getModelList("measures");
			deleteList = model.getStringList("delete_measurement_ids");



			// Clearing first makes a repeated call rebuild the rows instead of appending
			// duplicates.
			container.removeAllViews();
			holders.clear();

			// Rows appear in the order this sort gives by "id".
			Utilities.instance().sortMeasurements(measureModels,"id");

			// index the entered measurements by measure id
			Map<Integer,Model> modelMap = new HashMap<>();
			for (Model m : modelList) {
				// A later entry with the same measure_id replaces an earlier one.
				modelMap.put(m.getInt("measure_id"), m);
			}

			for (Model m : measureModels) {
				final Integer id = m.getInt("id");
				View itemRow = inflater.inflate(R.layout.measure_edit_list_item, container, false);
				final Holder holder = new Holder(m, itemRow);
				holders.add(holder);
				holder.measured.setText(m.getString("name"));
				Model objectRecent = m.getModel("recent_notation");
				if (objectRecent != null) {
					DateTime dateRecent = objectRecent.getDate("date");
					float value = objectRecent.getFloat("value", 0f);
					Model tempModelRecent = Utilities.convertUnitForDisplay(getActivity(), value, SettingsActivity.UNIT_MEASURES);
					// Shows at most one decimal, so a converted value of 82.46 reads "82.5"; the
					// same text is copied into the input when the link is tapped.
					final String oldVal = new DecimalFormat("0.#", Utilities.instance().getDecimalFormatSymbols()).format(tempModelRecent.getFloat("value"));
					holder.recent.setText(dateRecent.toString("dd MMM ") + " (" + oldVal + ") >");
					holder.recent.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							holder.inputValue.setText(oldVal);


						}
					});

				} else {
					// Empty text marks the row as having no recent value; setShow mode 1 tests
					// this length.
					holder.recent.setText("");
					holder.recent.setVisibility(View.GONE);
				}
				Model entry = modelMap.get(id);
				if (entry != null) {
					float value = entry.getFloat("value", 0.0f);
					// A zero value leaves the input empty, so the row counts as not entered.
					if (value > 0) {
						Model tempModel = Utilities.convertUnitForDisplay(getActivity(), value, SettingsActivity.UNIT_MEASURES);
						DecimalFormat format = new DecimalFormat("0.#", Utilities.instance().getDecimalFormatSymbols());
						holder.inputValue.setText(format.format(tempModel.getFloat("value")));
					}
					holder.inputComment.setText(entry.getString("comment"));
				}
				String unit = Utilities.getUnits(getActivity()).getString(SettingsActivity.UNIT_MEASURES);

				holder.unitText.setText(unit);
				container.addView(itemRow);


			}

			// Picks the narrowest filter that shows at least one row: entered, then recent, then
			// all. For example, with no entered values but two recent ones, setShow(0) hides every
			// row and returns false, and setShow(1) then shows those two.
			if(setShow(0) == false) {
				if(setShow(1) == false) {
					setShow(2);
				}
			}
			// Moves the spinner to the mode chosen above.
			selectSpinner.setSelection(currentShow);
			((SaveHelperShapeLinkActivity)getActivity()).setLoaded(true);
		}
		/**
		 * Applies a row filter and returns true when at least one row stays visible; an empty
		 * holder list or an unknown mode changes no row and returns false.
		 */
		public boolean setShow(int newShow)
		{
			if (holders == null)
				return false;

			currentShow = newShow;
			boolean allHidden = true;

			for (Holder holder : holders) {
				if(currentShow == 0) // Show only filled in list
				{
					if(holder.inputValue.getText().length() <= 0) {
						holder.viewRow.setVisibility(View.GONE);
						continue;
					}
					else {
						holder.viewRow.setVisibility(View.VISIBLE);
					}
				}
				else if(currentShow == 1) // Show recent or current
				{
					if(holder.recent.getText().length() <= 0 &&
					   holder.inputValue.getText().length() <= 0) {
						holder.viewRow.setVisibility(View.GONE);
						continue;
					}
					else {
						holder.viewRow.setVisibility(View.VISIBLE);
					}
				}
				// Show everything
				else if(currentShow == 2) {
					holder.viewRow.setVisibility(View.VISIBLE);
				}
				else { // Unknown mode
					continue;
				}
				// Reached only for a row left visible, so allHidden stays true when every row was
				// skipped.
				allHidden = false;

			}
			return allHidden == false;

		}

		public Model getModel() {
			return BackgroundData.get("background_measure_notation");
		}


		/**
		 * Binds one measure point's model to the views of its row.
		 */
		private static class Holder {
			public Model measure;
			private final View viewRow;
			private final TextView measured;
			private final TextView recent;
			private final TextView inputValue;
			private final TextView inputComment;
			private final TextView unitText;

			private Holder(Model measure, View viewRow) {
				this.measure = measure;
				this.viewRow = viewRow;
				this.measured = (TextView)viewRow.findViewById(R.id.measured);
				this.recent = (TextView)viewRow.findViewById(R.id.recent);
				this.inputValue = (TextView)viewRow.findViewById(R.id.inputValue);
				this.inputComment = (TextView)viewRow.findViewById(R.id.inputComment);
				this.unitText = (TextView)viewRow.findViewById(R.id.unitText);

			}
		}

	}
}
