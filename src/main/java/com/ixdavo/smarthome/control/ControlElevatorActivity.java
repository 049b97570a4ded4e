/*
 * Shows three elevator buttons. Up calls appoint(1), down calls appoint(2) and open calls permit()
 * on one elevator instance. Each button starts with its released image and swaps to its pressed
 * image after a tap.
 */
package com.ixdavo.smarthome.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.ixdavo.ihome.R;
import com.ixdavo.v700.elevator;

public class  ControlElevatorActivity extends Activity
{
    private Button up;
    private Button down;
    private Button open;
    /**
     * The field has its type's name, so inside the listeners elevator refers to this instance.
     */
    private elevator elevator = new elevator();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_elevator_layout);
        getActionBar().setTitle(R.string.elevator);
        up=(Button)findViewById(R.id.elevator_up);
        down=(Button)findViewById(R.id.elevator_down);
        open=(Button)findViewById(R.id.elevator_open);

        // The code here sets each pressed image once and never switches a button back to its
        // released image.
        up.setBackgroundResource(R.drawable.elevator_up_up);
        down.setBackgroundResource(R.drawable.elevator_down_up);
        open.setBackgroundResource(R.drawable.elevator_open_up);
        up.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                elevator.appoint(1); // 上行
                up.setBackgroundResource(R.drawable.elevator_up_down);

            }
        });
        down.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                elevator.appoint(2); // 下行
                down.setBackgroundResource(R.drawable.elevator_down_down);
            }
        });
        open.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                elevator.permit();
                open.setBackgroundResource(R.drawable.elevator_open_down);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar home item closes the activity; other items go to the default
            // handling.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
