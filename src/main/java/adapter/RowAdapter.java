/*
 * Generic RecyclerView adapter for one row layout. The subclass passes a list and a layout id;
 * onCreateViewHolder inflates that layout, and onBindViewHolder hands the row view and the item at
 * that position to the subclass's bind. A single click listener is attached to each row when the
 * row is created.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** A RecyclerView adapter of one row layout that the subclass binds; a tap on any row goes to one listener. */
public abstract class RowAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept as given, not copied, so changes to the caller's list appear once the
     * adapter is notified.
     */
    private final List<T> items;
    private final int layout;
    private View.OnClickListener listener;

    protected RowAdapter(List<T> items, int layout) {
        this.items = items;
        this.layout = layout;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    protected abstract void bind(View row, T item);

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The listener is read when a row is inflated, so setOnItemClickListener must be called
        // before the rows are created; rows made earlier keep whatever listener was set then.
        row.setOnClickListener(listener);
        // An empty anonymous subclass is enough because bind looks its views up by id on every
        // bind.
        return new RecyclerView.ViewHolder(row) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bind(holder.itemView, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
