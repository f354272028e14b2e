/* Card login on the Fujifilm device browser: the card number field takes the focus for the reader. */
window.addEventListener('load', function () {
  var card = document.querySelector('#card-form input[name=cardnumber]');
  if (card) {
    card.focus();
  }
});
