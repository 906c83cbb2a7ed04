/*
 * Shows a list of chat messages, binding each Chat to one row layout that holds both a received
 * and a sent text view. For each row one of the two views is made visible and filled with the
 * message text, chosen by the message's type, and the other is hidden.
 */
package com.torvitix.driver.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvitix.driver.R;
import com.torvitix.driver.pojo.Chat;

import java.util.ArrayList;

public class ChatRVA extends RecyclerView.Adapter<ChatRVA.ViewHolder> {
    private ArrayList<Chat> chatPojos;


    public ChatRVA(ArrayList<Chat> chatPojos) {
        this.chatPojos = chatPojos;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Chat chat = chatPojos.get(position);

        // A type of "2" puts the text in the sent view, and every other value puts it in the
        // received view. Both visibilities are set on each bind because a recycled row keeps the
        // state of the message it showed before.
        if (chat.getuType().equals("2")) {
            holder.tvReceivedMsg.setVisibility(View.GONE);
            holder.tvSentMsg.setVisibility(View.VISIBLE);
        holder.tvSentMsg.setText(chat.getMsg());
        } else {
            holder.tvSentMsg.setVisibility(View.GONE);
            holder.tvReceivedMsg.setVisibility(View.VISIBLE);
            holder.tvReceivedMsg.setText(chat.getMsg());
        }


    }

    @Override
    public int getItemCount() {
        return chatPojos.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvReceivedMsg, tvSentMsg;

        ViewHolder(View itemView) {
            super(itemView);
            tvReceivedMsg = (TextView) itemView.findViewById(R.id.tvReceivedMsg);
            tvSentMsg = (TextView) itemView.findViewById(R.id.tvSentMsg);
        }

    }
}
