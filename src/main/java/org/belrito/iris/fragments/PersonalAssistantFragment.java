/*
 * Lists the user's personal assistant data as text rows on a plain list screen. onViewCreated sets
 * the title, shows a loading text as the list's empty view and starts the request. onResponse
 * flattens the answer with Gson into "key: value" strings, and showRows puts them on screen on the
 * UI thread. Both the answer and the failure path end in showRows, which also switches the empty
 * text from loading to unavailable.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.bt.btcloudvoice.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.belrito.iris.http.HttpManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The personal assistant settings the messaging server holds for the user, one "name: value" row
 * per field of its answer.
 */
public class PersonalAssistantFragment extends BaseFragment implements Callback<UMSPersonalAssistantData> {

    public static final String TAG = "PersonalAssistantFragment";

    private ArrayAdapter<String> adapter;
    /**
     * Kept so showRows can change its text once the request has ended.
     */
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTitle(getString(R.string.personal_assistant), null, null, null, null);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = view.findViewById(R.id.list);
        emptyText = view.findViewById(R.id.emptyText);
        emptyText.setText(R.string.loading);
        list.setEmptyView(emptyText);
        list.setAdapter(adapter);
        HttpManager.getInstance().getPersonalAssistantData(this);
    }

    @Override
    public void onResponse(Call<UMSPersonalAssistantData> call, Response<UMSPersonalAssistantData> response) {
        List<String> rows = new ArrayList<>();
        if (response.body() != null) {
            // Gson serializes the response object to a tree, so the rows follow its serialized
            // field names rather than a fixed list; with default Gson settings null fields are
            // left out and get no row.
            JsonObject fields = new Gson().toJsonTree(response.body()).getAsJsonObject();
            for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                JsonElement value = field.getValue();
                // Primitives print without quotes, e.g. a string field mode holding away gives
                // "mode: away"; objects and arrays print as JSON text.
                rows.add(field.getKey() + ": " + (value.isJsonPrimitive() ? value.getAsString() : value.toString()));
            }
        }
        runOnUiThread(() -> showRows(rows));
    }

    @Override
    public void onFailure(Call<UMSPersonalAssistantData> call, Throwable t) {
        // A failure shows an empty list, so the user sees the unavailable text.
        runOnUiThread(() -> showRows(new ArrayList<>()));
    }

    private void showRows(List<String> rows) {
        // A callback that arrives after the view is destroyed does nothing.
        if (adapter == null || getView() == null) {
            return;
        }
        adapter.clear();
        adapter.addAll(rows);
        // Set on every outcome; it only shows when rows is empty.
        emptyText.setText(R.string.personal_assistant_unavailable);
    }
}
