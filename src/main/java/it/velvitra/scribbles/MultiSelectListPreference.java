package it.velvitra.scribbles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link ListPreference} which supports multiple choice.
 */
public class MultiSelectListPreference extends ListPreference
{
	// One checked flag per entry, sized from the entries when the dialog is built.
	private boolean[] checked;

	// Delimiter that won't occur in any of the entry values
	private String separator = "\u0001\u0007\u001d\u0007\u0001";

	public MultiSelectListPreference(Context context)
	{
		this(context, null);
	}

	public MultiSelectListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Build Summary text from the list of preferences. Show the entry text corresponding to each checked entry value.
	 */
	private CharSequence buildSummary(List<CharSequence> entryValues)
	{
		List<String> selectedEntries = new ArrayList<String>();
		CharSequence[] entries = getEntries();
		CharSequence[] allEntryValues = getEntryValues();

		int index = 0;

		for (CharSequence valueText : allEntryValues)
		{
			if (entryValues.contains(valueText))
			{
				selectedEntries.add((String) entries[index]);
			}

			index++;
		}
		return join(selectedEntries, ", ");
	}

	protected static String join(Iterable<? extends Object> pColl, String separator)
	{
		if (pColl != null)
		{
			Iterator<? extends Object> oIter = pColl.iterator();

			if (oIter.hasNext())
			{
				StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));

				while (oIter.hasNext())
				{
					oBuilder.append(separator).append(oIter.next());
				}
				return oBuilder.toString();
			}
		}
		return "";
	}

	/**
	 * Set the initial values from the stored value.
	 */
	private void restoreChecked()
	{
		CharSequence[] allEntryValues = getEntryValues();

		// Get the stored values as an array. If it is null, substitute an empty array.
		CharSequence[] valueArray = splitValues(getValue());

		if (valueArray != null)
		{
			List<CharSequence> valueList = Arrays.asList(valueArray);

			// For each value, if it is listed in valueList mark it as checked,
			// otherwise mark it as not checked.
			int index = 0;

			for (CharSequence entryValue : allEntryValues)
			{
				checked[index] = valueList.contains(entryValue);
				index++;
			}
		}
	}

	private void saveValue(String storedValue)
	{
		if (callChangeListener(splitValues(storedValue)))
		{
			setValue(storedValue);
		}
	}

	/**
	 * Split string of values separated by special char or pattern. If string is null or has length 0, return array of
	 * size 0.
	 */
	private CharSequence[] splitValues(CharSequence values)
	{
		return (values == null || "".equals(values)) ? new CharSequence[0] : ((String) values).split(separator);
	}

	// Simple functions overriding the superclass's behaviour
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		List<CharSequence> newValues = new ArrayList<CharSequence>();
		CharSequence[] allEntryValues = getEntryValues();

		if (positiveResult && allEntryValues != null)
		{
			// Go through all the checkboxes in order, adding the
			// corresponding values (they should all be strings).
			for (int whichButton = 0; whichButton < allEntryValues.length; whichButton++)
			{
				if (checked[whichButton])
				{
					newValues.add((String) allEntryValues[whichButton]);
				}
			}

			String storedValue = join(newValues, separator);
			setSummary(buildSummary(newValues));
			saveValue(storedValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index)
	{
		return typedArray.getTextArray(index);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		CharSequence[] entryText = getEntries();
		CharSequence[] allEntryValues = getEntryValues();

		if (entryText == null || allEntryValues == null || entryText.length != allEntryValues.length)
		{
			throw new IllegalStateException("MultiSelectListPreference requires an entries array and an entryValues array which are both the same length");
		}

		checked = new boolean[entryText.length];
		restoreChecked();
		DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which, boolean val)
			{
				checked[which] = val;
			}
		};
		builder.setMultiChoiceItems(entryText, checked, listener);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// The default value might be null or it might be stored as an array in the Android resources system, which is why
		// it is passed in as an Object and converted to CharSequence[]
		CharSequence[] defaultValues = defaultValue == null ? new CharSequence[0] : (CharSequence[]) defaultValue;

		// restoreValue is true if a new value should be retrieved from SharedPreferences, as opposed to
		// setting the supplied default value into SharedPreferences
		final String storedValue = join(Arrays.asList(defaultValues), separator);
		String newValue = restoreValue ? getPersistedString(storedValue) : storedValue;

		setSummary(buildSummary(Arrays.asList(splitValues(newValue))));

		saveValue(newValue);
	}

}
