// Stands in for AppIntro's AppIntroFragment: one slide with the title, image, description and background colour of a SliderPage.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {

    public static AppIntroFragment newInstance(SliderPage page) {
        Bundle args = new Bundle();
        args.putString("title", page.getTitle());
        args.putString("description", page.getDescription());
        args.putInt("imageDrawable", page.getImageDrawable());
        args.putInt("bgColor", page.getBgColor());
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        View view = inflater.inflate(R.layout.appintro_slide, container, false);
        ((TextView) view.findViewById(R.id.appintro_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.appintro_description)).setText(args.getString("description"));
        if (args.getInt("imageDrawable") != 0)
            ((ImageView) view.findViewById(R.id.appintro_image)).setImageResource(args.getInt("imageDrawable"));
        // Reads bgColor as a colour resource and skips 0, unlike AppIntro, whose SliderPage holds
        // a colour int that the slide sets as its background directly.
        if (args.getInt("bgColor") != 0)
            view.setBackgroundColor(ContextCompat.getColor(requireContext(), args.getInt("bgColor")));
        return view;
    }
}
