/*
 * Backs a list of vehicles, showing each plate with an online flag, a selection checkbox and two
 * tappable areas. The adapter keeps the full list and a displayed subset, filtered by
 * case-insensitive plate prefix either once in the constructor or later through getFilter; all
 * position-based methods read the subset. Checkbox changes maintain a list of selected vehicle ids
 * that survives filtering and row rebuilding. Taps call methods on the hosting context, which must
 * therefore be a PrincipalActivity.
 */
package com.welrovo.appvisionxp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovo.appvisionxp.data.Veiculo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

	public class VeiculosAdapter extends BaseAdapter implements Filterable {

		private Context context;
		/**
		 * The displayed subset; when no filter is applied it is the same list object as items.
		 */
		private List<Veiculo> itemsTemp;
		/**
		 * The full list given to the constructor, never modified here; every filter starts from
		 * it.
		 */
		private List<Veiculo> items;
		/**
		 * Ids of checked vehicles, kept without duplicates; getIdsSelecionados hands out this live
		 * list, not a copy.
		 */
		private ArrayList<Integer> idsSelecionados;
		
		public ArrayList<Integer> getIdsSelecionados() {
			return idsSelecionados;
		}
		
		public VeiculosAdapter(Context context, List<Veiculo> itens, String filtro) {
			 this.context = context;
			 
			 items = itens;

			 // Example: filter "ab" keeps "ABC1234", because both sides are lower-cased, but not
			 // "XAB1234", because only the start of the plate is compared.
			 if(filtro == null || filtro.isEmpty())
			 {
				 itemsTemp = itens;
			 }
			 else
			 {
				 itemsTemp = new ArrayList<Veiculo>();
				 String buscaPlaca = filtro.toLowerCase(Locale.getDefault());
				 
				 for (int i = 0; i < itens.size(); i++) {
					 	Veiculo item = itens.get(i);
						if(item.getPlacaStr().toLowerCase(Locale.getDefault()).startsWith(buscaPlaca))
							itemsTemp.add(item);
				 }
			 }
			 
			 idsSelecionados = new ArrayList<Integer>();
		}
		
		public int getCount() {
			return itemsTemp.size();
		}
		
		public Object getItem(int position) {
			return itemsTemp.get(position);
		}
		
		/**
		 * The id is just the position in the displayed subset, so it changes whenever the filter
		 * changes.
		 */
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * The dialog title is the numeric id. Both command buttons cast the context to
		 * PrincipalActivity and call it directly.
		 */
		private void showMenuComandos(final Integer idVeiculo) {

			AlertDialog.Builder comandosDialog = new AlertDialog.Builder(context);
			comandosDialog.setTitle(String.valueOf(idVeiculo));
			comandosDialog
					.setMessage("Qual comando deseja executar?");
			comandosDialog.setNeutralButton("Desbloquear",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PrincipalActivity principalActivity = (PrincipalActivity) context;
							principalActivity.desbloquearVeiculo(idVeiculo);
						}
					});

			// On Honeycomb and later, Bloquear takes the negative slot and Cancelar the positive
			// one. Older releases swap the two slots while keeping the same labels and actions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				comandosDialog.setNegativeButton("Bloquear",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PrincipalActivity principalActivity = (PrincipalActivity) context;
								principalActivity.bloquearVeiculo(idVeiculo);
							}
						});

				comandosDialog.setPositiveButton("Cancelar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
			} else {
				comandosDialog.setPositiveButton("Bloquear",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PrincipalActivity principalActivity = (PrincipalActivity) context;
								principalActivity.bloquearVeiculo(idVeiculo);
							}
						});
				
				comandosDialog.setNegativeButton("Cancelar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
			}
			comandosDialog.show();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			Veiculo veiculo = itemsTemp.get(position);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, so no listener or checked state carries over
			// from another position.
			View v = inflater.inflate(R.layout.item_list_veiculo, null);
			TextView txt = (TextView) v.findViewById(R.id.txtListPlaca);
			txt.setText(veiculo.getPlacaStr());
			LinearLayout layMnuComandos = (LinearLayout) v
					.findViewById(R.id.layMnuComandos);
			
			// The id travels on the view as a tag keyed by a resource id, as Android requires for
			// keyed tags. The click handler reads it back from the clicked view.
			layMnuComandos.setTag(R.string.tagIdVeiculo, veiculo.getIdVeiculo());
			layMnuComandos.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMenuComandos((Integer)v.getTag(R.string.tagIdVeiculo));
				}
			});
			
			LinearLayout layMnuAjuda = (LinearLayout) v.findViewById(R.id.layMnuAjuda);
			layMnuAjuda.setTag(R.string.tagIdVeiculo, veiculo.getIdVeiculo());
			layMnuAjuda.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PrincipalActivity principalActivity = (PrincipalActivity) context;
					principalActivity.exibirDadosVeiculo((Integer)v.getTag(R.string.tagIdVeiculo));

				}
			});

			CheckBox chkPlacaSelecionada = (CheckBox)v.findViewById(R.id.chkPlacaSelecionada);
			chkPlacaSelecionada.setTag(R.string.tagIdVeiculo, veiculo.getIdVeiculo());
			// A rebuilt row shows whether its vehicle is still selected, set before the listener so
			// that it fires no change.
			chkPlacaSelecionada.setChecked(idsSelecionados.contains(veiculo.getIdVeiculo()));
			chkPlacaSelecionada.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					Integer idVeiculo = (Integer)buttonView.getTag(R.string.tagIdVeiculo);
					// indexOf gives -1 when the id is absent, so checking an id already present,
					// or unchecking an absent one, changes nothing.
					int findRet = idsSelecionados.indexOf(idVeiculo);
					
					if(isChecked)
					{
						if(findRet == -1)
						{
							// Adiciona a lista de selecionados
							idsSelecionados.add(idVeiculo);
						}
					}
					else
					{
						// findRet is an int, so List.remove(int) removes by index, not by value.
						if(findRet >= 0)
						{
							// Remove a lista de selecionados
							idsSelecionados.remove(findRet);
						}
					}
				}
			});
			
			ImageView imgFlagTrans = (ImageView) v.findViewById(R.id.imgVeiculoTransmissao);
			// Only the exact text "ON" shows green; any other value, or none, shows red.
			if("ON".equals(veiculo.getOnlineStr()))
				imgFlagTrans.setImageResource(R.drawable.ic_flag_green);
			else
				imgFlagTrans.setImageResource(R.drawable.ic_flag_red);
			
			return v;
		}
		
		@Override
		public Filter getFilter() {
			// performFiltering runs on a worker thread and builds a new list; publishResults, on
			// the UI thread, makes it itemsTemp and notifies. An empty constraint matches every
			// plate, since every string starts with "".
			return new Filter() {

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {

					// Replacing only this reference, on the UI thread, leaves items untouched for
					// later filters.
					itemsTemp = (List<Veiculo>) results.values;
					notifyDataSetChanged(); // notifies the data with new
											// filtered values
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults(); // Holds the
																	// results
																	// of a
																	// filtering
																	// operation
																	// in values
					List<Veiculo> filtrados = new ArrayList<Veiculo>();
					String buscaPlaca = constraint.toString().toLowerCase(Locale.getDefault());
					
					// Always filters from the full list, so widening the search brings back plates
					// that a narrower filter removed.
					for (int i = 0; i < items.size(); i++) {
					 	Veiculo item = items.get(i);
						if(item.getPlacaStr().toLowerCase(Locale.getDefault()).startsWith(buscaPlaca))
							filtrados.add(item);
					}

					results.count = filtrados.size();
					results.values = filtrados;

					return results;
				}
			};
		}
	}
