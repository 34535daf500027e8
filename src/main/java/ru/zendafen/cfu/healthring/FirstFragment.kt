/*
 * Hosts a screen whose button navigates to the second fragment. The view binding is created in
 * onCreateView, used to wire the button in onViewCreated and cleared in onDestroyView. Clearing it
 * stops the fragment from holding the view after it is destroyed, so binding may be read only
 * between those calls.
 */
package ru.zendafen.cfu.healthring

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import ru.zendafen.cfu.healthring.databinding.FragmentFirstBinding

class FirstFragment : Fragment() {

    /**
     * Nullable backing field: the binding getter's !! throws if it is read outside the view's
     * lifetime.
     */
    private var _binding: FragmentFirstBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentFirstBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // navigate throws if this action id is not defined for the current destination in the
        // navigation graph.
        binding.buttonFirst.setOnClickListener {
            findNavController().navigate(R.id.action_FirstFragment_to_SecondFragment)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
