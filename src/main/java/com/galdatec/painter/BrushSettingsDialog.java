/*
 * Lets the user choose the drawing tool, stroke width and color for the painting named by
 * paintingName, and shows a live preview. Each choice is written into the static
 * PainterView.defaultBrush and saved through Prefs under that name. onCreate puts a PainterView
 * into demo mode as the preview and wires the tool buttons, the size bar and a tap on the preview.
 * Each handler updates defaultBrush, then redraws the preview stroke. Tapping the preview opens a
 * ColorPickerDialog, which reports back through onColorSelected. Because defaultBrush is static,
 * changes made here are shared by every PainterView.
 */
package com.galdatec.painter;

import jalveno.scan.Prefs;
import jalveno.scan.R;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;

public class BrushSettingsDialog extends Dialog implements ColorPickerDialog.OnColorSelectedListener {
	ImageButton brushButton;
	ImageButton markerButton;
	ImageButton airbrushButton;
	PainterView painterView;	
	SeekBar brushSizeBar;
	String paintingName;
	
	public BrushSettingsDialog(Context context, String paintingName) {
		super(context);
		this.paintingName = paintingName;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw_settings);
		painterView = (PainterView) findViewById(R.id.stroke);
		painterView.setDemo(true);
		
		brushButton = (ImageButton) findViewById(R.id.brush);
		markerButton = (ImageButton) findViewById(R.id.marker);
		airbrushButton = (ImageButton) findViewById(R.id.airbrush);
		airbrushButton.setVisibility(View.GONE);
		
		brushSizeBar = (SeekBar) findViewById(R.id.brush_size);
		// The bar's progress is the width minus one, so a maximum of 31 covers widths 1 to 32. For
		// example, a width of 5 shows as progress 4. The int cast drops any fractional part of the
		// width.
		brushSizeBar.setMax(31);
		brushSizeBar.setProgress((int)(PainterView.defaultBrush.width-1));

		// Event handlers
		
		painterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPicker();
			}
		});

		brushButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored type codes 0, 1 and 2 match BRUSH, MARKER and AIRBRUSH in these three
				// handlers. The color comes from the preference for that tool, and the bar is
				// synced from the width only after loadStyle has run.
				Prefs.setGenBrushType(getContext(), paintingName, 0);
				PainterView.defaultBrush.color = Prefs.getGenBrushColor(getContext(), paintingName);
				PainterView.defaultBrush.brushType = BrushSettings.BrushType.BRUSH;
				PainterView.defaultBrush.loadStyle(getContext(), paintingName);
				brushSizeBar.setProgress((int)(PainterView.defaultBrush.width-1));
				painterView.showDemoStroke(painterView.getWidth(), painterView.getHeight());
				painterView.invalidate();
				updateToolIcons();
			}
		});		
		markerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Prefs.setGenBrushType(getContext(), paintingName, 1);
				PainterView.defaultBrush.color = Prefs.getGenMarkerColor(getContext(), paintingName);
				PainterView.defaultBrush.brushType = BrushSettings.BrushType.MARKER;
				PainterView.defaultBrush.loadStyle(getContext(), paintingName);
				brushSizeBar.setProgress((int)(PainterView.defaultBrush.width-1));
				painterView.showDemoStroke(painterView.getWidth(), painterView.getHeight());
				painterView.invalidate();
				updateToolIcons();
			}
		});
		
		airbrushButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Prefs.setGenBrushType(getContext(), paintingName, 2);
				PainterView.defaultBrush.color = Prefs.getGenBrushColor(getContext(), paintingName);
				PainterView.defaultBrush.brushType = BrushSettings.BrushType.AIRBRUSH;
				PainterView.defaultBrush.loadStyle(getContext(), paintingName);
				brushSizeBar.setProgress((int)(PainterView.defaultBrush.width-1));
				painterView.invalidate();
				updateToolIcons();
			}
		});
		
		brushSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress calls from the tool handlers also reach this listener, with fromUser
				// false. This guard keeps those calls from rewriting the width and the saved size.
				if (fromUser) {
					PainterView.defaultBrush.width = progress + 1;
					// Only brush and marker widths are saved. Any other type changes only the
					// in-memory width.
					switch (PainterView.defaultBrush.brushType) {
						case BRUSH:
							Prefs.setGenBrushSize(getContext(), paintingName, (int)PainterView.defaultBrush.width);
							break;
						case MARKER:
							Prefs.setGenMarkerSize(getContext(), paintingName, (int)PainterView.defaultBrush.width);
							break;
						default:
							break;
					}
					painterView.showDemoStroke(painterView.getWidth(), painterView.getHeight());
					painterView.invalidate();
				}
			}
		});
		
		// show current brush/marker settings
		updateToolIcons();
	}	
	/**
	 * Shows the _sel drawable for the active tool and the plain drawable for the other two. It
	 * runs at the end of onCreate and after each tool change.
	 */
	void updateToolIcons() {
		switch (PainterView.defaultBrush.brushType) {
			case BRUSH:
				brushButton.setImageResource(R.drawable.brush_sel);
				markerButton.setImageResource(R.drawable.marker);
				airbrushButton.setImageResource(R.drawable.airbrush);
				break;
			case MARKER:
				brushButton.setImageResource(R.drawable.brush);
				markerButton.setImageResource(R.drawable.marker_sel);
				airbrushButton.setImageResource(R.drawable.airbrush);
				break;
			case AIRBRUSH:
				brushButton.setImageResource(R.drawable.brush);
				markerButton.setImageResource(R.drawable.marker);
				airbrushButton.setImageResource(R.drawable.airbrush_sel);
				break;
			default:
				break;
		}
	}
	
	void showColorPicker() {
		// Passing this dialog as the listener sends the chosen color to onColorSelected. The
		// picker opens with the current brush color.
		ColorPickerDialog colorPicker = new ColorPickerDialog(getContext(), this, PainterView.defaultBrush.color) {
			@Override
			public void onStop() {
				super.onStop();
			}			
		};
		colorPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
		colorPicker.show();
	}
	@Override
	public void onColorSelected(int color) {
		PainterView.defaultBrush.color = color;
		// The color is saved under the current tool's own preference, so brush and marker keep
		// separate colors. Other types only update the in-memory color.
		switch (PainterView.defaultBrush.brushType) {
			case BRUSH:
				Prefs.setGenBrushColor(getContext(), paintingName, PainterView.defaultBrush.color);
				break;
			case MARKER:
				Prefs.setGenMarkerColor(getContext(), paintingName, PainterView.defaultBrush.color);
				break;
			default:
				break;
		}
		painterView.showDemoStroke(painterView.getWidth(), painterView.getHeight());
		painterView.invalidate();
	}
}
