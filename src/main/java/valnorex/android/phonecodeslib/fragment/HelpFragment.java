/*
 * Shows a fixed list of help entries in a RecyclerView, reusing the call-list adapter: each entry
 * is a Call whose display name holds a title and whose region holds the explanatory note. The view
 * is built in onCreateView, which needs an attached activity, and the adapter also takes two
 * display flags from the application object. The host activity must implement
 * CallListRecycleAdapter.ClickOnMnpInterface, and its application must be a PhoneCodesApplication;
 * otherwise the casts throw ClassCastException.
 */
package valnorex.android.phonecodeslib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import valnorex.android.phonecodeslib.BaseFragment;
import valnorex.android.phonecodeslib.PhoneCodesApplication;
import valnorex.android.phonecodeslib.adapter.CallListRecycleAdapter;
import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Call;
import valnorex.android.phonesmscodes.R;

public class HelpFragment extends BaseFragment {

    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Starts as an empty array so the field is never null before onCreateView replaces it.
     */
    protected Base[] mDataset = new Base[0];
    protected CallListRecycleAdapter mAdapter;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public HelpFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_help, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mLayoutManager = llm;
        mRecyclerView.setLayoutManager(llm);

        // The entries are rebuilt from resources each time the view is created, so they follow the
        // current locale of the activity.
        mDataset = buildHelp();
        // The cast to ClickOnMnpInterface hands the activity to the adapter as its click callback.
        mAdapter = new CallListRecycleAdapter(mDataset,
                ((PhoneCodesApplication) getActivity().getApplication()).getShowWhats(),
                ((PhoneCodesApplication) getActivity().getApplication()).getShowViber(),
                (CallListRecycleAdapter.ClickOnMnpInterface) getActivity());
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    /**
     * Three entries come from string resources, and the last two use inline literal text; every
     * entry needs getActivity() to be non-null.
     */
    private Base[] buildHelp() {
        return new Base[]{
                new Call().setDisplayName(getActivity().getResources().getString(R.string.help_1_title)).setRegion(getActivity().getResources().getString(R.string.help_1_note)),
                new Call().setDisplayName(getActivity().getResources().getString(R.string.help_2_title)).setRegion(getActivity().getResources().getString(R.string.help_2_note)),
                new Call().setDisplayName(getActivity().getResources().getString(R.string.help_3_title)).setRegion(getActivity().getResources().getString(R.string.help_3_note)),
                new Call().setDisplayName("Перенесенный номер").setRegion("Не определяет перенесенный к другому провайдеру номер?\n Нажмите на кнопку 'Проверить провайдера' или подождите некоторое время, программа сама проверит номер. Для проверки необходим доступ к сети интернет."),
                new Call().setDisplayName("Нет прав, нет доступа").setRegion("Попробуйте просто обновить список, проверидите пальцем сверху вниз по экрану 'swipe-вниз'\n Убедитесь что вы дали доступ к списку звонков, без него программа безполезна: Настройки телефона-все приложения-Откуда Звонили-Разрешения.\n Попробуйте выйти из программы и запустить ее заново, если вы ее только установили")
        };
    }
}
