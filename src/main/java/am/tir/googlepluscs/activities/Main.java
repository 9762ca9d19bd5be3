/*
 * Entry screen whose two buttons both open GPShooter; btnLQ passes smaller width bounds (2000 and
 * 1000) than the defaults GPShooter falls back to when no extras arrive (2560 and 1600).
 */
package am.tir.googlepluscs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class Main extends Activity {
	
	@Override
	public void
		onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		gpButtonListener();
	}
	
	private void
		gpButtonListener()
	{
		Button gpButton = (Button)findViewById(R.id.buttonGP);
		gpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void
				onClick(View v)
			{
				startActivity(new Intent(Main.this, GPShooter.class));
				
			}
		});
		
		Button btnLQ = (Button)findViewById(R.id.btnLQ);
		btnLQ.setOnClickListener(new OnClickListener() {

			@Override
			public void
				onClick(View v)
			{
				Intent go = new Intent(Main.this, GPShooter.class);
				// Lower bounds steer getBestPictureSize toward smaller pictures.
				go.putExtra("maxWidth", 2000);
				go.putExtra("minWidth", 1000);
				startActivity(go);
				
				
			}
		});
	}

}
